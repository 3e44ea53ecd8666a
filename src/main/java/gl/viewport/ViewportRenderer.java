package gl.viewport;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;

import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ViewportRenderer implements GLSurfaceView.Renderer{
    
    public static interface ViewportListener{

        public void onViewportSized(int width, int height);

        public void onSurfaceReady();

        public void onBeforeDraw();
    }
    public ViewportListener listener;
    public Vector<GlDrawable> drawables;

    // Estado de margenes
    public RectF margins = new RectF();

    // Modo de layout actual
    public int layoutMode = 1;
    public static final int SINGLE_RECT = 1;
    public static final int DOUBLE_RECT = 2;

    // Color del fondo
    public int clearColor;
    
    // Rectángulos de vistas disponibles 
    public RectF  rightPane;
    public RectF  leftPane;

    // Dimensiones reales del viewport
    public int viewportWidth, viewportHeight;
    
    // Este rectángulo almacena las dimensiones del espacio de coordenadas 
    public RectF worldBounds = new RectF();


    public ViewportRenderer(ViewportListener listener){
        
        // Listener constructor 
        this.listener = listener;

        //Inicializar arreglo de elementos disponibles para dibujar 
        drawables = new Vector<GlDrawable>();

        // Inicializamos los rectángulos de rejillas 
        rightPane = new RectF();
        leftPane = new RectF();
    }
    
    /**
     * Removing first keeps each drawable in the list at most once. A drawable that is added again
     * moves to the end and is drawn last.
     */
    public synchronized void addDrawable(GlDrawable drawable){
    // Remover (por si acaso existe, evitar duplicados)
    removeDrawable(drawable);

    // Agregar
    drawables.add(drawable);
    }
    public synchronized void removeDrawable(GlDrawable drawable){
    // Vector.remove drops one occurrence per call and returns false when none is left.
    while( drawables.remove(drawable) ){
        // NO HACE NADA
        }
    }

    /**
     * Any other value is ignored.
     */
    public synchronized void setLayoutMode(int mode){
        if( mode == SINGLE_RECT ){
            this.layoutMode = mode;
            updateLayout();
        }else if( mode == DOUBLE_RECT ){
            this.layoutMode = mode;
            updateLayout();
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // This is the same lock as addDrawable and removeDrawable, so the list cannot change
        // partway through a frame.
        synchronized(this) {

            listener.onBeforeDraw();

            // Se limpia la pantalla
            gl.glClearColor(
            Color.red(clearColor)/255.0f,
            Color.green(clearColor)/255.0f,
            Color.blue(clearColor)/255.0f,
            Color.alpha(clearColor)/255.0f
            );
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

            // Se carga la matriz identidad
            gl.glLoadIdentity();

            // Se dibujan todos los objetos
            for (int i = 0; i < drawables.size(); i++) {
                drawables.get(i).onDrawFrame(gl);
            }

        }
    }

    @Override
    public synchronized void onSurfaceChanged(GL10 gl, int width, int height) {
        // Guardar ancho y alto
        gl.glViewport(0, 0, width, height);
        viewportWidth = width;
        viewportHeight = height;
        // The world stays 2 units high, and its width follows the screen: 1920x1080 spans x from
        // -1.778 to 1.778. A height of 0 makes the aspect infinite or NaN.
        float aspect = width/(float)height;

        // Actualizar los límites del mundo
        worldBounds.top = 1.0f;
        worldBounds.bottom = -1.0f;
        worldBounds.left = -aspect;
        worldBounds.right = aspect;

        // Actualizar el layout
        updateLayout();

        // Especificar el volumen de vista
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        GLU.gluOrtho2D(gl,
                worldBounds.left,
                worldBounds.right,
                worldBounds.bottom,
                worldBounds.top);

        // Resetear la MatrixModelo para prepararse a dibujar
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();

    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Configurar el color de fondo
        gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        // Habilitar el shading SMOOTH
        gl.glShadeModel(GL10.GL_SMOOTH);
        // Configurar HINT al más nice
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
        gl.glHint(GL10.GL_LINE_SMOOTH_HINT, GL10.GL_NICEST);
        gl.glHint(GL10.GL_POLYGON_SMOOTH_HINT, GL10.GL_NICEST);
        // Habilitar Antialiasing
        gl.glEnable(GL10.GL_LINE_SMOOTH);

        // Deshabilitar el z-buffer
        gl.glDisable(GL10.GL_DEPTH_TEST);

        // Deshabilitar back-face culling
        gl.glDisable(GL10.GL_CULL_FACE);

        // Notificar listener
        listener.onSurfaceReady();
    }

    public void setClearColor( int colorAndAlpha ){
        this.clearColor = colorAndAlpha;
    }

    public RectF getPaneRect(int which){
        RectF rect = null;

        if( which == SINGLE_RECT ){
            rect = leftPane;
        }
        else if( which == DOUBLE_RECT ){
            rect = rightPane;               
        }
        return rect;
    }


    /**
     * RectF.height() is bottom minus top, and worldBounds has top 1 above bottom -1, so its height
     * is -2. Subtracting that negative height times a margin moves top down and bottom up, so the
     * panes shrink inward as on x. Returns early until onSurfaceChanged has sized the world.
     */
    public final void updateLayout(){

        // Si no tenemos el rectángulo 'mundo', salir
        if( worldBounds.width() == 0 || worldBounds.height() == 0 ){
            return;
        }

        if( layoutMode == SINGLE_RECT ){
            // Primero, resetear el rectángulo derecho al TAMAÑO COMPLETO del mundo
            rightPane.set(worldBounds);
            // Se actualizan sus límites con el porcentaje de tamaño de cada borde
            rightPane.left += worldBounds.width() * margins.left;
            rightPane.right -= worldBounds.width() * margins.right;
            rightPane.top += worldBounds.height() * margins.top;
            rightPane.bottom -= worldBounds.height() * margins.bottom;

            // Ahora, el izquierdo: mismo tamaño, desplazado un ancho a la izquierda
            leftPane.set(rightPane);
            // The left pane is the same size, shifted a full pane width left.
            leftPane.offset( -rightPane.width(), 0 );

            // Actualizar tamaño del rejilla-panel
            int width = (int)(rightPane.width() * this.viewportWidth / worldBounds.width());
            int height = (int)(rightPane.height() * this.viewportHeight / worldBounds.height());

            // Notificar listener
            listener.onViewportSized( width, height );
        }

        else if( layoutMode == DOUBLE_RECT ){

            // Primero, resetear el rectángulo derecho al TAMAÑO COMPLETO del mundo
            rightPane.set(worldBounds);
            // Se actualizan sus límites con el porcentaje de tamaño de cada borde
            rightPane.left += worldBounds.width() * margins.left;
            rightPane.right -= worldBounds.width() * margins.right;
            rightPane.top += worldBounds.height() * margins.top;
            rightPane.bottom -= worldBounds.height() * margins.bottom;


            // Ahora, el izquierdo es el mismo rectángulo
            // angostado a su mitad izquierda
            leftPane.set(rightPane);
            // Splits at the pane's midpoint, so both halves share one edge. With margins of 0.1
            // on a 1920x1080 surface, the split is at x 0 and the reported size is 768 by 864.
            leftPane.right = (leftPane.right + leftPane.left)/2.0f;
            
            // Ahora, hacemos el derecho con la otra mitad
            rightPane.left = leftPane.right;

            // Actualizar tamaño de cada rejilla-panel
            int width = (int)(rightPane.width() * this.viewportWidth / worldBounds.width());
            int height = (int)(rightPane.height() * this.viewportHeight / worldBounds.height());

            // Notificar listener
            listener.onViewportSized( width, height );
        }
    }


    /**
     * Especifica los porcentajes de margenes en los bordes de la pantalla.
     * Los marenes limitan el área de dibujo en la pantalla.
     *
     * @param left   -- borde del lado izquierdo
     * @param top    -- borde de arriba
     * @param right  -- borde del lado derecho
     * @param bottom -- borde de abajo
     */
    public synchronized void setMargins(float left, float top, float right, float bottom) {
        // Each value is a fraction of the world size: 0.1 trims a tenth of the width or height
        // from that edge.
        margins.left = left;
        margins.top = top;
        margins.right = right;
        margins.bottom = bottom;
        updateLayout();
    }

    /**
     * Regresa los margenes, en porcentajes.
     * Los margenes se llevan desde la pantalla
     * a los bordes del area de la grilla.
     *
     * @return RectF representando cada borde del margen en %
     */
    public synchronized RectF getMargins() {
        // Returns the field itself, so edits made through it take effect only at the next
        // updateLayout.
        return margins;
    }

    /**
     * Convierte una coordenada de pixel en una coordenada de mundo.
     * @param point punto en pixeles; se sobrescribe con la coordenada de mundo
     */
    public void convertPoint(PointF point) {

        // Pixel y grows downward. At 1080 px high, y 0 maps to 1, y 540 to 0 and y 1080 to -1,
        // because the world height is -2.
        point.x = worldBounds.left + worldBounds.width() * point.x / viewportWidth;
        point.y = worldBounds.top + worldBounds.height() * point.y / viewportHeight;
    }

}
