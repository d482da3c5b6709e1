/*
 * Answers Moxy's runtime lookups from three static maps filled once in the class initializer:
 * presenter class to its view state provider, view class to the list of its presenter binders, and
 * strategy class to one strategy instance. Each getter is a plain map lookup keyed by the exact
 * class, so any class not registered here, a subclass included, yields null.
 */
package com.arellomobile.mvp;

import com.arellomobile.mvp.viewstate.strategy.AddToEndStrategy;
import com.welrovik.filterloop.mvp.presenter.SharingPresenter;
import com.welrovik.filterloop.mvp.presenter.SharingPresenter$$ViewStateProvider;
import com.welrovik.filterloop.mvp.presenter.SubscriptionPresenter;
import com.welrovik.filterloop.mvp.presenter.SubscriptionPresenter$$ViewStateProvider;
import com.welrovik.filterloop.ui.activity.ShareActivity;
import com.welrovik.filterloop.ui.activity.ShareActivity$$PresentersBinder;
import com.welrovik.filterloop.ui.activity.SubscriptionActivity;
import com.welrovik.filterloop.ui.activity.SubscriptionActivity$$PresentersBinder;
import java.lang.Class;
import java.lang.Object;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Moxy's reflector, in the form its annotation processor generates: the view state provider of
 * each presenter, the presenter binders of each view and the strategy instances.
 */
public final class MoxyReflector {
	/**
	 * Only SharingPresenter and SubscriptionPresenter are keys; values are stored as Object and
	 * cast to ViewStateProvider when read.
	 */
	private static Map<Class<?>, Object> sViewStateProviders;

	private static Map<Class<?>, List<Object>> sPresenterBinders;

	private static Map<Class<?>, Object> sStrategies;

	static {
		sViewStateProviders = new HashMap<>();
		sViewStateProviders.put(SharingPresenter.class, new SharingPresenter$$ViewStateProvider());
		sViewStateProviders.put(SubscriptionPresenter.class, new SubscriptionPresenter$$ViewStateProvider());

		sPresenterBinders = new HashMap<>();
		// Each view gets a one-element list, and getPresenterBinders hands out that same list on
		// every call.
		sPresenterBinders.put(ShareActivity.class, Arrays.<Object>asList(new ShareActivity$$PresentersBinder()));
		sPresenterBinders.put(SubscriptionActivity.class, Arrays.<Object>asList(new SubscriptionActivity$$PresentersBinder()));

		sStrategies = new HashMap<>();
		// Every lookup of AddToEndStrategy returns this one instance rather than a new one.
		sStrategies.put(AddToEndStrategy.class, new AddToEndStrategy());
	}

	public static Object getViewState(Class<?> presenterClass) {
		ViewStateProvider viewStateProvider = (ViewStateProvider) sViewStateProviders.get(presenterClass);
		// A presenter with no provider gets null rather than an exception.
		if (viewStateProvider == null) {
			return null;
		}

		return viewStateProvider.getViewState();
	}

	public static List<Object> getPresenterBinders(Class<?> delegated) {
		return sPresenterBinders.get(delegated);
	}

	public static Object getStrategy(Class<?> strategyClass) {
		return sStrategies.get(strategyClass);
	}
}
