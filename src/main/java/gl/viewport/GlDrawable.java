/*
 * Lets an object draw itself each frame with the given GL10 context.
 */
package gl.viewport;

import javax.microedition.khronos.opengles.GL10;

public interface GlDrawable {
    void onDrawFrame(GL10 gl);
}
