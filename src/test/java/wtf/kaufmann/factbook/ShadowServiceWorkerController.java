/*
 * Replaces ServiceWorkerController.getInstance() under Robolectric with an anonymous controller.
 * The Bridge can then register its client during activity creation. The client is discarded, and
 * the settings come back as null, so no service worker traffic ever reaches the app in tests.
 */
package wtf.kaufmann.factbook;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test-side stand-in for a host gap: Robolectric's ServiceWorkerController.getInstance() throws,
 * so Capacitor's Bridge gets a controller that takes its client and serves no service workers.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
    }
}
