/*
 * Gives Moxy the one presenter field of ShareActivity. getPresenterFields returns a single
 * descriptor. Its providePresenter asks the activity to build the SharingPresenter, and its bind
 * casts the presenter Moxy hands over and stores it in the activity's presenter field.
 */
package com.welrovik.filterloop.ui.activity;

import com.arellomobile.mvp.MvpPresenter;
import com.arellomobile.mvp.PresenterBinder;
import com.arellomobile.mvp.presenter.PresenterField;
import com.arellomobile.mvp.presenter.PresenterType;
import com.welrovik.filterloop.mvp.presenter.SharingPresenter;
import java.lang.Override;
import java.util.ArrayList;
import java.util.List;

/**
 * Moxy's presenter binder for ShareActivity, in the form its annotation processor generates.
 */
public class ShareActivity$$PresentersBinder extends PresenterBinder<ShareActivity> {
	public List<PresenterField<ShareActivity>> getPresenterFields() {
		List<PresenterField<ShareActivity>> presenters = new ArrayList<PresenterField<ShareActivity>>(1);

		presenters.add(new presenterBinder());

		return presenters;
	}

	public class presenterBinder extends PresenterField<ShareActivity> {
		public presenterBinder() {
			// LOCAL scopes the presenter to this view rather than sharing it under a global tag.
			// The class argument must match what providePresenter returns, because bind casts to
			// it.
			super("presenter", PresenterType.LOCAL, null, SharingPresenter.class);
		}

		@Override
		public void bind(ShareActivity target, MvpPresenter presenter) {
			// The cast holds only while ShareActivity.providePresenter keeps returning a
			// SharingPresenter.
			target.presenter = (SharingPresenter) presenter;
		}

		@Override
		public MvpPresenter<?> providePresenter(ShareActivity delegated) {
			return delegated.providePresenter();
		}
	}
}
