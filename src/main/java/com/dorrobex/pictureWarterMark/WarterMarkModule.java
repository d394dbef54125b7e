/*
 * Watermarks images in two steps: getPictureSize decodes a picture into globalBmp and reports its
 * width and height, then mark draws an image and/or text over a copy of that bitmap and saves it
 * as a JPEG in a cache subdirectory. globalBmp is shared, so mark always works on whatever picture
 * was decoded last. clearCache empties the same directory on a background thread.
 */
package com.dorrobex.pictureWarterMark;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class WarterMarkModule extends UZModule{

    private Bitmap globalBmp;
    /**
     * Static but reassigned by each constructor, which also creates the directory under the
     * external cache when it is missing.
     */
    private static String SAVE_DIR;

    public WarterMarkModule(UZWebView webView) {
        super(webView);
        SAVE_DIR = mContext.getExternalCacheDir().getAbsolutePath()+"/wartermark";
        File file = new File(SAVE_DIR);
        if (!file.exists()) {
        	file.mkdirs();
        }
    }

    /**
     * Decodes the whole picture into globalBmp for later use by mark; a failed decode or an
     * IOException leaves the script without any callback.
     */
    public void jsmethod_getPictureSize(UZModuleContext moduleContext) {
        String path = moduleContext.optString("path");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream inputStream = null;
        try {
            inputStream = UZUtility.guessInputStream(moduleContext
                    .makeRealPath(path));
            globalBmp = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            if (globalBmp != null){
                callback(moduleContext, globalBmp.getWidth(),
                        globalBmp.getHeight());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports {"w": w, "h": h} with false as the second argument of success.
     */
    public void callback(UZModuleContext moduleContext, int w, int h) {

        JSONObject ret = new JSONObject();
        try {
            ret.put("w", w);
            ret.put("h", h);
            moduleContext.success(ret, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs mark on a new thread so decoding, drawing and JPEG encoding stay off the calling
     * thread.
     */
    public void jsmethod_mark(final UZModuleContext moduleContext) {
    	new Thread(new Runnable() {
			@Override
			public void run() {
				mark(moduleContext);
			}
		}).start();
    }
    
    /**
     * Without a decoded picture it reports status false; without a watermark object nothing is
     * drawn and no callback fires at all.
     */
    public void mark(UZModuleContext moduleContext){
        if (globalBmp == null) {
            mCb(moduleContext, false, null);
            return;
        }
        int x = 0;
        int y = 0;
        // The default box is 50 by 30 passed through dipToPix, matching how rect values are
        // converted below.
        int w = UZUtility.dipToPix(50);
        int h = UZUtility.dipToPix(30);
        JSONObject warterMarkObj = moduleContext.optJSONObject("watermark");
        if (warterMarkObj != null) {
            // 获取Mark信息
            String markedText = warterMarkObj.optString("text");
            int textX = 0;
            int textY = 0;
            int fontSize = 14;
            int color = UZUtility.parseCssColor("#FFF");

            JSONObject textAttributeObj = warterMarkObj
                    .optJSONObject("textAttribute");
            if (textAttributeObj != null) {
                JSONObject pointerObj = textAttributeObj.optJSONObject("point");
                if (pointerObj != null) {
                    textX = pointerObj.optInt("x");
                    textY = pointerObj.optInt("y");
                }
                // Unlike the rect values, the text size and the text point are used as given,
                // without dipToPix.
                fontSize = textAttributeObj.optInt("textSize", 14);
                color = UZUtility.parseCssColor(
                        textAttributeObj.optString("textColor", "#FFF"));
            }
            JSONObject rect = warterMarkObj.optJSONObject("rect");
            if (rect != null) {
                x = UZUtility.dipToPix(rect.optInt("x"));
                y = UZUtility.dipToPix(rect.optInt("y"));
                w = UZUtility.dipToPix(rect.optInt("w", 50));
                h = UZUtility.dipToPix(rect.optInt("h", 30));
            }
            String imagePath = warterMarkObj.optString("image");
            Bitmap waterMarkBmp = UZUtility.getLocalImage(moduleContext
                    .makeRealPath(imagePath));
            Paint paint = new Paint();
            // The source is drawn at the origin of a same-sized ARGB_8888 bitmap, so the marks
            // land on a copy and globalBmp stays unchanged.
            Bitmap canvasBmp = Bitmap.createBitmap(globalBmp.getWidth(),
                    globalBmp.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(canvasBmp);
            canvas.drawBitmap(globalBmp, 0, 0, paint);

            if (waterMarkBmp != null) {
                // After scaling to w by h, the source rectangle covers the whole image and the
                // destination has the same size, so it is drawn 1:1; for x=10, y=20, w=50, h=30
                // the destination spans (10,20) to (60,50).
                waterMarkBmp = Bitmap.createScaledBitmap(waterMarkBmp, w, h,
                        true);
                Rect src = new Rect();
                src.left = 0;
                src.top = 0;
                src.right = waterMarkBmp.getWidth();
                src.bottom = waterMarkBmp.getHeight();

                Rect dst = new Rect();
                dst.left = x;
                dst.top = y;
                dst.right = x + w;
                dst.bottom = y + h;
                canvas.drawBitmap(waterMarkBmp, src, dst, paint);
            }
            if (!TextUtils.isEmpty(markedText)) {
                Paint cPaint = new Paint();
                // 设置文字大小
                cPaint.setTextSize(fontSize);
                // 设置文字颜色
                cPaint.setColor(color);
                // 设置显示的字符，x,y坐标以及画笔
                Paint.FontMetrics fm = cPaint.getFontMetrics();
                // drawText takes the baseline as y, so adding the ascent's magnitude places the
                // text top at textY; with textY 5 and ascent -13 the baseline is 18.
                canvas.drawText(markedText, textX, (textY + Math.abs(fm.ascent)), cPaint);
            }

            try {
            	// Each output is named after the current time in milliseconds, and that path is
            	// what the script receives.
            	String tmp=SAVE_DIR + "/" + System.currentTimeMillis() + ".jpg";
                FileOutputStream fileOutStr = new FileOutputStream(tmp);
                // Quality 100 at the highest JPEG setting; the stream is closed before the answer.
                canvasBmp.compress(Bitmap.CompressFormat.JPEG, 100, fileOutStr);
                fileOutStr.close();
                mCb(moduleContext, true, tmp);
            } catch (IOException e) {
            	e.printStackTrace();
                mCb(moduleContext, false, null);
            }
        }

    }

    public void jsmethod_clearCache(final UZModuleContext moduleContext){
    	new Thread(new Runnable() {
			@Override
			public void run() {
		        clearCache();
			}
		}).start();
    }

    /**
     * The path key is added only when status is true.
     */
    public void mCb(UZModuleContext moduleContext, boolean status,
            String savePath) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", status);
            if (status){
                ret.put("path", savePath);
            }
            moduleContext.success(ret, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes each entry listed in the save directory, leaving the directory itself.
     */
    public void clearCache(){
        File tmpFile = new File(SAVE_DIR);
        int size = tmpFile.listFiles().length;
        File[] fileList = tmpFile.listFiles();
        for (int i = 0; i < size; i++) {
            fileList[i].delete();
        }
    }

}
