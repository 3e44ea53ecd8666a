/*
 * Checks the renderer's pane geometry, its pixel-to-world conversion, its draw order and its
 * handling of layout modes, with no real GL. Each test feeds onSurfaceChanged an 800x400 surface
 * and reads the listener's recorded sizes or the drawables' recorded names. Any GL10 call through
 * the proxy returns null, so a GL method with a primitive result would throw NullPointerException
 * on unboxing.
 */
package gl.viewport;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;
import android.graphics.RectF;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class ViewportRendererTest {

    /** GL is a device that can't run here: this GL10 only answers, and the drawables record. */
    private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, (proxy, method, args) -> null);
    /**
     * Each onViewportSized report as "WxH", in call order.
     */
    private final List<String> sizes = new ArrayList<>();
    /**
     * Names of the drawables in the order they were drawn.
     */
    private final List<String> drawn = new ArrayList<>();
    private ViewportRenderer renderer;

    @Before
    public void setUp() {
        renderer = new ViewportRenderer(new ViewportRenderer.ViewportListener() {
            @Override
            public void onViewportSized(int width, int height) {
                sizes.add(width + "x" + height);
            }

            @Override
            public void onSurfaceReady() {
            }

            @Override
            public void onBeforeDraw() {
            }
        });
    }

    private GlDrawable drawable(String name) {
        return frame -> drawn.add(name);
    }

    private static void assertRect(float left, float top, float right, float bottom, RectF rect) {
        assertEquals(left, rect.left, 1e-4f);
        assertEquals(top, rect.top, 1e-4f);
        assertEquals(right, rect.right, 1e-4f);
        assertEquals(bottom, rect.bottom, 1e-4f);
    }

    /**
     * At 800x400 the world spans x -2..2 and y 1..-1. A margin of 0.1 of width 4 is 0.4 per side,
     * giving -1.6..1.6, and 0.25 of height 2 is 0.5, giving 0.5..-0.5. In pixels that is 800*0.8
     * by 400*0.5, or 640x200. In split mode the panes meet at x 0 and each is 320x200. Pane
     * indexes are used by the constant names as the assertions show.
     */
    @Test
    public void onePaneAndTwoSplitPanesLieInsideTheMarginsAndTheirSizeIsReported() {
        renderer.setMargins(0.1f, 0.25f, 0.1f, 0.25f);
        renderer.onSurfaceChanged(gl, 800, 400);
        assertRect(-1.6f, 0.5f, 1.6f, -0.5f, renderer.getPaneRect(ViewportRenderer.DOUBLE_RECT));
        assertEquals("640x200", sizes.get(0));

        renderer.setLayoutMode(ViewportRenderer.DOUBLE_RECT);
        assertRect(-1.6f, 0.5f, 0f, -0.5f, renderer.getPaneRect(ViewportRenderer.SINGLE_RECT));
        assertRect(0f, 0.5f, 1.6f, -0.5f, renderer.getPaneRect(ViewportRenderer.DOUBLE_RECT));
        assertEquals("320x200", sizes.get(1));
    }

    /**
     * Pixel x maps to x/800*4-2 and y to 1-y/400*2, so (800,0) gives (2,1) and the centre
     * (400,200) gives (0,0).
     */
    @Test
    public void aPixelPointBecomesAWorldPointAtTheCornersAndTheCentre() {
        renderer.onSurfaceChanged(gl, 800, 400);
        float[][] cases = {{0, 0, -2f, 1f}, {800, 400, 2f, -1f}, {800, 0, 2f, 1f}, {400, 200, 0f, 0f}};
        for (float[] c : cases) {
            PointF point = new PointF(c[0], c[1]);
            renderer.convertPoint(point);
            assertEquals(c[2], point.x, 1e-4f);
            assertEquals(c[3], point.y, 1e-4f);
        }
    }

    /**
     * Adding first twice and then removing third yields second then first, so a re-added drawable
     * is drawn once, at its later position.
     */
    @Test
    public void eachDrawableIsDrawnOncePerFrameInTheOrderAddedAndARemovedOneIsNot() {
        GlDrawable first = drawable("first"), second = drawable("second"), third = drawable("third");
        renderer.addDrawable(first);
        renderer.addDrawable(second);
        renderer.addDrawable(third);
        renderer.addDrawable(first);
        renderer.removeDrawable(third);
        renderer.onDrawFrame(gl);
        assertEquals(List.of("second", "first"), drawn);
    }

    /**
     * Mode 7 leaves the mode unchanged and triggers no new size report, so only the full-surface
     * 800x400 from onSurfaceChanged is recorded.
     */
    @Test
    public void anUnknownLayoutModeIsIgnored() {
        renderer.onSurfaceChanged(gl, 800, 400);
        renderer.setLayoutMode(7);
        assertEquals(ViewportRenderer.SINGLE_RECT, renderer.layoutMode);
        assertEquals(List.of("800x400"), sizes);
    }
}
