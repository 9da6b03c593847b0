package com.ixletra.xyimaging.xyscan;

import android.graphics.*;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void start() {
        MyDocsActivity a = Robolectric.setupActivity(MyDocsActivity.class);
        ListView l = a.findViewById(R.id.list);
        System.out.println("ROWS " + l.getAdapter().getCount() + " " + l.getAdapter().getItem(0));
        Bitmap b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b); c.drawColor(Color.WHITE);
        Paint p = new Paint(); p.setColor(Color.RED); p.setTextSize(40);
        c.drawText("Hi", 10, 50, p);
        int red=0; for (int y=0;y<100;y++) for(int x=0;x<100;x++) if (b.getPixel(x,y)==Color.RED) red++;
        System.out.println("RED PIXELS " + red + " " + new NativeJNI().stringFromJNI());
    }
}
