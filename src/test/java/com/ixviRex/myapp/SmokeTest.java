package com.ixviRex.myapp;

import static org.junit.Assert.*;
import android.support.v7.app.AppCompatActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    public static class A extends AppCompatActivity {}
    @Test public void runs() {
        A a = Robolectric.buildActivity(A.class).setup().get();
        assertEquals("My App", a.getString(R.string.app_name));
    }
}
