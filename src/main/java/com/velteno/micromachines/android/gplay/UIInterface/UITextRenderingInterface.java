/*
 * Measures and draws text for native code using the default TextView typeface. The width queries
 * measure at a fixed size of 50 and divide by it, so results are in units of the font size.
 * Rendering hands the caller's arrays to an AsyncTask that draws text runs onto a transparent
 * ARGB_8888 bitmap in the background. On the UI thread, the task then copies the pixels out and
 * passes them to native finishedTextRenderGeneration together with the caller's rendering id.
 * onCreate sets the typeface that every measurement and render reads, so it must run first.
 */
package com.velteno.micromachines.android.gplay.UIInterface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.widget.TextView;

import com.velteno.micromachines.android.gplay.MainActivity;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class UITextRenderingInterface
{
    private static UITextRenderingInterface s_instance;
    private static MainActivity s_mainActivity = null;

    private Typeface m_defaultTypeface;

    public UITextRenderingInterface(MainActivity mainActivity)
    {
        if( s_instance == null )
        {
            s_instance = this;
            s_mainActivity = mainActivity;
        }
    }

    public static UITextRenderingInterface instance()
    {
        return s_instance;
    }

    public void onCreate()
    {
        initialise();

        // A temporary TextView is created only to read its default typeface; the size set on it is
        // not used anywhere else.
        TextView tempTextView = new TextView(s_mainActivity.getBaseContext());
        tempTextView.setTextSize(TypedValue.COMPLEX_UNIT_PT, 5);

        m_defaultTypeface = tempTextView.getTypeface();
    }


    /**
     * Character.toChars yields one char for BMP code points and two for others, and the width of
     * only the first char at index 0 is requested. An invalid code point throws. Example: 30 px at
     * size 50 returns 0.6.
     */
    public float getCharacterWidth( int characterCode )
    {
        Paint textPaint = new Paint();
        textPaint.setTypeface( m_defaultTypeface );
        float fontSize = 50;
        textPaint.setTextSize( fontSize );
        textPaint.setStyle(Paint.Style.FILL);

        char[] javaChars = Character.toChars( characterCode );

        float[] outputWidth = new float[1];
        textPaint.getTextWidths( javaChars, 0, 1, outputWidth );

        return (outputWidth[0]/fontSize);
    }

    /**
     * Example: a string measuring 125 px at size 50 returns 2.5.
     */
    public float getStringWidth( String inputString )
    {
        Paint textPaint = new Paint();
        textPaint.setTypeface( m_defaultTypeface );
        float fontSize = 50;
        textPaint.setTextSize( fontSize );
        textPaint.setStyle(Paint.Style.FILL);

        float stringWidth = textPaint.measureText( inputString );

        return (stringWidth/fontSize);
    }

    /**
     * Same measurement as the String overload, after decoding the bytes as UTF-8.
     */
    public float getStringWidth( byte[] utf8String )
    {
        Paint textPaint = new Paint();
        textPaint.setTypeface( m_defaultTypeface );
        float fontSize = 50;
        textPaint.setTextSize( fontSize );
        textPaint.setStyle(Paint.Style.FILL);

        String inputString = new String( utf8String, Charset.forName("UTF-8") );

        float stringWidth = textPaint.measureText( inputString );

        return (stringWidth/fontSize);
    }

    /**
     * Inputs are parallel arrays. characterCounts has one entry per run, and sizes, colours and
     * positions are indexed by run. characterCodes holds the code points of all runs in order. For
     * example, counts {2,1} with codes {72,105,33} draw a two-character run and then a
     * one-character run. The task keeps references to these arrays, so they must not change until
     * rendering finishes.
     */
    public void performTextRender( int renderingId,
                                   int textureWidth,
                                   int textureHeight,
                                   int[] characterCodes,
                                   int[] characterCounts,
                                   float[] characterSizes,
                                   int[] characterColours,
                                   float[] xPositions,
                                   float[] yPositions )
    {
        RenderTextTask renderTextTask = new RenderTextTask( this,
                renderingId,
                textureWidth,
                textureHeight,
                characterCodes,
                characterCounts,
                characterSizes,
                characterColours,
                xPositions,
                yPositions );

        renderTextTask.execute();
    }

    private class RenderTextTask extends AsyncTask<Void, Void, Bitmap>
    {
        UITextRenderingInterface m_ownerInterface;

        int m_renderingId;
        int m_textureWidth;
        int m_textureHeight;
        int[] m_characterCodes;
        int[] m_characterCounts;
        float[] m_sizes;
        int[] m_colours;
        float[] m_xPositions;
        float[] m_yPositions;

        RenderTextTask( UITextRenderingInterface ownerInterface, int renderingId, int textureWidth, int textureHeight, int[] characterCodes, int[] characterCounts,
                        float[] characterSizes, int[] characterColours, float[] xPositions, float[] yPositions )
        {
            m_ownerInterface = ownerInterface;
            m_renderingId = renderingId;
            m_textureWidth = textureWidth;
            m_textureHeight = textureHeight;
            m_characterCodes = characterCodes;
            m_characterCounts = characterCounts;
            m_sizes = characterSizes;
            m_colours = characterColours;
            m_xPositions = xPositions;
            m_yPositions = yPositions;
        }

        @Override
        protected Bitmap doInBackground(Void... params)
        {
            // createBitmap throws if either dimension is zero or negative.
            Bitmap bitmap = Bitmap.createBitmap( m_textureWidth, m_textureHeight, Bitmap.Config.ARGB_8888 );
            bitmap.eraseColor( Color.TRANSPARENT );

            Canvas canvas = new Canvas( bitmap );

            Paint textPaint = new Paint();
            textPaint.setTypeface( UITextRenderingInterface.this.m_defaultTypeface );
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setFlags( textPaint.getFlags() | Paint.ANTI_ALIAS_FLAG );

            int codeId = 0;
            // Each run is assembled into this 16-char buffer; a run whose code points need more
            // than 16 UTF-16 chars throws an index exception.
            char[] buffer = new char[16];
            for( int charId=0; charId<m_characterCounts.length; ++charId )
            {
                int bufferIndex = 0;

                // The first code point of a run is read unconditionally, so a count of 0 still
                // consumes and draws one code.
                int chCount = Character.toChars( m_characterCodes[codeId++], buffer, bufferIndex );

                bufferIndex += chCount;

                for( int charCountId=1; charCountId<m_characterCounts[charId]; ++charCountId )
                {
                    chCount = Character.toChars( m_characterCodes[codeId++], buffer, bufferIndex );
                    bufferIndex += chCount;
                }

                textPaint.setTextSize( m_sizes[charId] );

                textPaint.setColor( m_colours[charId] );

                // The position is the start of the text baseline, in bitmap pixels.
                canvas.drawText( buffer, 0, bufferIndex, m_xPositions[charId], m_yPositions[charId], textPaint );
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap resultBitmap)
        {
            // onPostExecute runs on the UI thread, so the pixel copy and the native callback
            // happen there.
            textRenderGenerated( m_renderingId, resultBitmap );
        }
    }

    /**
     * Also public, so any ARGB_8888 bitmap can be passed back under a given id, not only one made
     * by the task.
     */
    public void textRenderGenerated( int renderingId, Bitmap renderedBitmap )
    {
        // ARGB_8888 stores 4 bytes per pixel. The pixels are copied in the bitmap's own memory
        // order.
        int bitmapSize = renderedBitmap.getWidth() * renderedBitmap.getHeight() * 4;
        // Example: a 256x64 bitmap needs 256 * 64 * 4 = 65536 bytes, and the buffer's backing
        // array is what the native call receives.
        ByteBuffer byteBuffer = ByteBuffer.allocate( bitmapSize );
        renderedBitmap.copyPixelsToBuffer( byteBuffer );
        finishedTextRenderGeneration( renderingId, renderedBitmap.getWidth(), renderedBitmap.getHeight(), byteBuffer.array() );
    }

    public static native void initialise();
    public static native void destroy();
    /**
     * Receives the pixel bytes together with the width and height needed to read them.
     */
    public static native void finishedTextRenderGeneration( int renderingId,
                                                            int width,
                                                            int height,
                                                            byte[] bitmapData );

};
