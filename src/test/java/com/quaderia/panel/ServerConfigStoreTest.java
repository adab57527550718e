package com.quaderia.panel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerConfigStoreTest {
  @Test
  public void parseHttpUriAcceptsOnlyAbsoluteHttpUrlsWithAHost() {
    assertNotNull(ServerConfigStore.parseHttpUri("http://localhost:8765"));
    assertNotNull(ServerConfigStore.parseHttpUri("HTTPS://panel.example/x?y=1"));
    for (String refused : new String[] { null, "", " ", "/api/apk/info", "files/app.apk",
        "ftp://panel.example/app.apk", "http:panel.example", "http://", "http://bad host/",
        "javascript:alert(1)" }) {
      assertNull(refused, ServerConfigStore.parseHttpUri(refused));
    }
  }

  @Test
  public void savedConfigIsWhatANewStoreLoads() {
    new ServerConfigStore(RuntimeEnvironment.getApplication())
        .save(new ServerConfigStore.Config(true, false));

    ServerConfigStore.Config loaded =
        new ServerConfigStore(RuntimeEnvironment.getApplication()).load();
    assertTrue(loaded.keepScreenOn);
    assertFalse(loaded.notificationsEnabled);
  }
}
