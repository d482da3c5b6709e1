/*
 * Gives Moxy the one presenter field of SubscriptionActivity. getPresenterFields returns a single
 * descriptor. Its providePresenter delegates construction to the activity, and its bind casts the
 * presenter Moxy supplies and assigns it to the activity's presenter field.
 */
package com.welrovik.filterloop.ui.activity;

import com.arellomobile.mvp.MvpPresenter;
import com.arellomobile.mvp.PresenterBinder;
import com.arellomobile.mvp.presenter.PresenterField;
import com.arellomobile.mvp.presenter.PresenterType;
import com.welrovik.filterloop.mvp.presenter.SubscriptionPresenter;
import java.lang.Override;
import java.util.ArrayList;
import java.util.List;

/**
 * Moxy's presenter binder for SubscriptionActivity, in the form its annotation processor generates.
 */
public class SubscriptionActivity$$PresentersBinder extends PresenterBinder<SubscriptionActivity> {
	public List<PresenterField<SubscriptionActivity>> getPresenterFields() {
		List<PresenterField<SubscriptionActivity>> presenters = new ArrayList<PresenterField<SubscriptionActivity>>(1);

		presenters.add(new presenterBinder());

		return presenters;
	}

	public class presenterBinder extends PresenterField<SubscriptionActivity> {
		public presenterBinder() {
			// LOCAL scopes the presenter to this view instead of a shared global tag. The declared
			// SubscriptionPresenter class is what bind casts to.
			super("presenter", PresenterType.LOCAL, null, SubscriptionPresenter.class);
		}

		@Override
		public void bind(SubscriptionActivity target, MvpPresenter presenter) {
			// The cast is valid only as long as SubscriptionActivity.providePresenter returns a
			// SubscriptionPresenter.
			target.presenter = (SubscriptionPresenter) presenter;
		}

		@Override
		public MvpPresenter<?> providePresenter(SubscriptionActivity delegated) {
			return delegated.providePresenter();
		}
	}
}
