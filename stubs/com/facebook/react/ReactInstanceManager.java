/* Stand-in for React Native (an AAR with native code, not usable here): only what AppStoreApiManager
 * calls. No JavaScript runs; the context is "created" at once, so the store starts as far as the
 * app code goes. */
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.NativeModuleCallExceptionHandler;
import com.facebook.react.bridge.ReactContext;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {
    public interface ReactInstanceEventListener {
        void onReactContextInitialized(ReactContext context);
    }

    public interface DevSupportManager {
        void handleReloadJS();
    }

    private final Application application;
    private final List<ReactInstanceEventListener> listeners = new ArrayList<>();
    private LifecycleState state;

    private ReactInstanceManager(Builder b) {
        application = b.application;
        state = b.state;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void addReactInstanceEventListener(ReactInstanceEventListener l) {
        listeners.add(l);
    }

    public void createReactContextInBackground() {
        ReactContext context = new ReactContext(application);
        for (ReactInstanceEventListener l : new ArrayList<>(listeners)) {
            l.onReactContextInitialized(context);
        }
    }

    public LifecycleState getLifecycleState() {
        return state;
    }

    public DevSupportManager getDevSupportManager() {
        return new DevSupportManager() {
            public void handleReloadJS() {
            }
        };
    }

    public void destroy() {
        listeners.clear();
    }

    public static class Builder {
        private Application application;
        private LifecycleState state = LifecycleState.BEFORE_CREATE;

        public Builder setApplication(Application app) {
            application = app;
            return this;
        }

        public Builder addPackage(ReactPackage p) {
            return this;
        }

        public Builder setInitialLifecycleState(LifecycleState s) {
            state = s;
            return this;
        }

        public Builder setJSBundleFile(String path) {
            return this;
        }

        public Builder setJSMainModuleName(String name) {
            return this;
        }

        public Builder setUseDeveloperSupport(boolean dev) {
            return this;
        }

        public Builder setNativeModuleCallExceptionHandler(NativeModuleCallExceptionHandler h) {
            return this;
        }

        public ReactInstanceManager build() {
            return new ReactInstanceManager(this);
        }
    }
}
