/*
 * A Robolectric shadow for TabHost and TabSpec that forwards each method it covers to the real
 * framework code instead of the stock shadow's own bookkeeping. Every @Implementation calls
 * through a reflector whose @Direct methods run the original method body on the real object, so
 * tab indicators are added to the TabWidget as on a device. A test turns it on by listing both
 * this class and the nested ShadowRealTabSpec in its @Config shadows.
 */
package com.velnovex.fragment;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's ShadowTabHost keeps tabs to itself and never adds their indicators to the
 * TabWidget, so the platform's getCurrentTabView answers null. This shadow lets TabHost and its
 * TabSpec run their own code, for the scores screen.
 */
@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowTabHost {
    /**
     * Robolectric injects the TabHost this shadow stands behind, and every forwarded call runs on
     * it.
     */
    @RealObject TabHost real;

    @Implementation protected TabHost.TabSpec newTabSpec(String tag) { return host().newTabSpec(tag); }
    @Implementation protected void addTab(TabHost.TabSpec spec) { host().addTab(spec); }
    @Implementation protected void setCurrentTab(int index) { host().setCurrentTab(index); }
    @Implementation protected void setCurrentTabByTag(String tag) { host().setCurrentTabByTag(tag); }
    @Implementation protected int getCurrentTab() { return host().getCurrentTab(); }
    @Implementation protected String getCurrentTabTag() { return host().getCurrentTabTag(); }
    @Implementation protected void setOnTabChangedListener(TabHost.OnTabChangeListener l) { host().setOnTabChangedListener(l); }
    @Implementation protected View getCurrentView() { return host().getCurrentView(); }
    @Implementation protected TabWidget getTabWidget() { return host().getTabWidget(); }

    /**
     * A new reflector is created on each call, and it routes to the unshadowed TabHost methods on
     * real.
     */
    private TabHostReflector host() { return reflector(TabHostReflector.class, real); }

    @ForType(TabHost.class)
    interface TabHostReflector {
        @Direct TabHost.TabSpec newTabSpec(String tag);
        @Direct void addTab(TabHost.TabSpec spec);
        @Direct void setCurrentTab(int index);
        @Direct void setCurrentTabByTag(String tag);
        @Direct int getCurrentTab();
        @Direct String getCurrentTabTag();
        @Direct void setOnTabChangedListener(TabHost.OnTabChangeListener l);
        @Direct View getCurrentView();
        @Direct TabWidget getTabWidget();
    }

    @Implements(TabHost.TabSpec.class)
    public static class ShadowRealTabSpec extends ShadowTabSpec {
        /**
         * Injected by Robolectric in the same way as the host's real field.
         */
        @RealObject TabHost.TabSpec real;

        @Implementation protected TabHost.TabSpec setIndicator(View view) { return spec().setIndicator(view); }
        @Implementation protected TabHost.TabSpec setContent(TabHost.TabContentFactory f) { return spec().setContent(f); }
        @Implementation protected String getTag() { return spec().getTag(); }

        private TabSpecReflector spec() { return reflector(TabSpecReflector.class, real); }

        @ForType(TabHost.TabSpec.class)
        interface TabSpecReflector {
            @Direct TabHost.TabSpec setIndicator(View view);
            @Direct TabHost.TabSpec setContent(TabHost.TabContentFactory f);
            @Direct String getTag();
        }
    }
}
