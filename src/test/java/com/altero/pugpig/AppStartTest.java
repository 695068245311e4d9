package com.altero.pugpig;

import android.content.Intent;

import com.altero.pugpig.products.AppViewController;
import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.stubs.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherPassesTheSplashAndShowsTheEditions() throws Exception {
        ContentServer server = TestContent.startServer();
        try {
            AppRunner runner = new AppRunner();
            runner.launch(new Intent(RuntimeEnvironment.getApplication(), AppViewController.class));
            DocumentPickerViewController picker = runner.runUntil(DocumentPickerViewController.class, 30000);
            List<String> texts = AppRunner.texts(picker.getWindow().getDecorView());
            for (long end = System.currentTimeMillis() + 10000; !texts.contains("Edition 1") && System.currentTimeMillis() < end; ) {
                runner.step();
                texts = AppRunner.texts(picker.getWindow().getDecorView());
            }
            assertTrue(texts.toString(), texts.contains("Edition 1"));
            assertTrue(texts.toString(), texts.contains("Edition 2"));
            assertTrue(texts.toString(), texts.contains("Edition 3"));
        } finally {
            server.stop();
        }
    }
}
