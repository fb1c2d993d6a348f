/*
 * Shows a cheque's front or back image full screen, with a button that switches sides, a close
 * button, and drag and pinch-zoom on the image. onCreate reads the first side to show from the
 * "EstadoFotoPopup" extra and fetches both bitmaps from Memoria, closing at once if either is
 * missing. Otherwise it shows the chosen side and builds the starting matrix. onTouch drives a
 * NONE/DRAG/ZOOM state machine over three matrices: drags stop an image edge at the screen centre,
 * zoom is capped at maxScale, and zooming below minScale restores the starting matrix.
 */
package br.com.elnoza.integrador.account.access.depositocheque.consulta;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.account.access.depositocheque.captura.WrapMotionEvent;
import br.com.elnoza.integrador.account.access.depositocheque.util.Memoria;

public class FotoChequePopupActivity extends Activity implements View.OnTouchListener {
	
	private ImageView ivImage;
	private Button commandButton;
	private ImageView btnClose;
	
	/**
	 * matrix is the live transform on ivImage; savedMatrix snapshots it when a gesture starts so
	 * each move is computed from that snapshot; originalMatrix keeps the starting fit.
	 */
	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();
	Matrix originalMatrix = new Matrix();
	
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	int mode = NONE;
	

    /**
     * start is the drag's touch-down point, mid the pinch midpoint used as zoom pivot, and oldDist
     * the finger spacing when the pinch began.
     */
    PointF start = new PointF();
    PointF mid = new PointF();
    float oldDist = 1f;
    private float scale;
    
    private static final String TAG = "Touch";
	    
    private float maxScale = 5;
    private float minScale;
    
    private float[] matrixValues = new float[9];
    
    private float zoom;
    
    /**
     * Starts true and only ZOOM moves clear it; while true, every touch event ends by restoring
     * originalMatrix, so drags take effect only after a pinch has left the zoom at or above
     * minScale.
     */
    private Boolean minZoom  = true;
    
    private float screenWidth;
    private float screenHeight;
    
    /**
     * Screen centre, set in setInterfaceObjects; drags are clamped so the image's edges cannot
     * cross it.
     */
    private float xLimit;
    private float yLimit;
    
    private Bitmap imagem;
    private Bitmap imagemFrente;
    private Bitmap imagemVerso;
    private EstadoExibicao estadoExibicao;
    
    public enum EstadoExibicao 
    {
    	EXIBINDO_FRENTE,
    	EXIBINDO_VERSO
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deposito_cheque_foto_cheque_popup);
		// The views must be found before setInterfaceObjects attaches listeners to them;
		// setInterfaceObjects also stores the screen size that initializeMatrix later reads.
		getInterfaceObjects();
		setInterfaceObjects();
		
		Window window = this.getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);


		Bundle arguments = getIntent().getExtras();
		// The extra must hold an EstadoExibicao; it picks which side is shown first.
		estadoExibicao = (EstadoExibicao) arguments.get("EstadoFotoPopup");		
		
		// recupera imagens em memoria
		imagemFrente = (Bitmap) Memoria.remove("FotoFrente");
		imagemVerso = (Bitmap) Memoria.remove("FotoVerso");
		
		// Both sides are required because the command button can switch to either one.
		if(imagemFrente == null || imagemVerso == null)
		{
			finish();
		}
		else
		{
			atualizaFrenteVerso();
			initializeMatrix();
		}
		
	}
	
	private void initializeMatrix() 
	{
		// Corrige as distancias para os limites da imagem.
		matrix.setTranslate(1f, 1f); 
		// Diminui a imagem para exibir um valor padrao inicial.
		// (inteira, sem precisar de scroll e legivel o suficiente)
		minScale = (screenWidth-450) / imagem.getWidth();
		// No pinch has happened yet, so mid is still (0, 0) and the scale pivots on the top-left
		// corner, shrinking the 1 px offset as well.
		matrix.postScale(minScale, minScale, mid.x, mid.y);
		float displacement =  50;
		matrix.postTranslate(0f, displacement);
		
		// Guarda valores iniciais para poder zerar zoom se ultrapassar limite minimo
		// ao dar zoom-out
		originalMatrix.set(matrix);
			
		ivImage.setImageMatrix(matrix);
	}
	
	private void getInterfaceObjects()
	{
		ivImage = ((ImageView) findViewById(R.id.imagem));
		commandButton = (Button) findViewById(R.id.command_button);
		btnClose = ((ImageView) findViewById(R.id.btnClose));
	}
	
	private void setInterfaceObjects()
	{
		screenWidth = this.getWindowManager().getDefaultDisplay().getWidth();
		screenHeight = this.getWindowManager().getDefaultDisplay().getHeight();
		yLimit = screenHeight/2;
		xLimit = screenWidth/2;
		ivImage.setOnTouchListener(this);
		commandButton.setOnClickListener(OnClickCommandButton());
		btnClose.setOnClickListener(OnClickBtnClose());
	}

	private void atualizaFrenteVerso()
	{
		String textButton = null;
		
		if(estadoExibicao == EstadoExibicao.EXIBINDO_FRENTE)
		{
			imagem = imagemFrente;
			textButton = getString(R.string.exibir_verso);
		}
		else if(estadoExibicao == EstadoExibicao.EXIBINDO_VERSO)
		{
			imagem = imagemVerso;
			textButton = getString(R.string.exibir_frente);
		}
		
		// Only the bitmap changes; matrix is left alone, so the other side appears at the current
		// pan and zoom.
		ivImage.setImageBitmap(imagem);
		commandButton.setText(textButton);
	}
	
	private View.OnClickListener OnClickCommandButton() 
	{
		return new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				//alterna entre as exibições de frente e verso
				if(estadoExibicao == EstadoExibicao.EXIBINDO_FRENTE)
				{
					estadoExibicao = EstadoExibicao.EXIBINDO_VERSO;
				}
				else if(estadoExibicao == EstadoExibicao.EXIBINDO_VERSO)
				{
					estadoExibicao = EstadoExibicao.EXIBINDO_FRENTE;
				}
				atualizaFrenteVerso();
			}
		};
	}
	
	private View.OnClickListener OnClickBtnClose() 
	{
		return new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		};
	}
	
	
	@Override
	public boolean onTouch(View v, MotionEvent e) {
	
		WrapMotionEvent event = WrapMotionEvent.wrap(e);
        ImageView view = (ImageView) v;
        // Masking drops the pointer index bits so that second-finger down and up events match the
        // cases below.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            savedMatrix.set(matrix);
            start.set(event.getX(), event.getY());
            mode = DRAG;
            break;
        // Lifting any finger ends the gesture; the finger still down does not resume dragging
        // until a fresh ACTION_DOWN.
        case MotionEvent.ACTION_POINTER_UP: 
        case MotionEvent.ACTION_UP:
            mode = NONE;
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            oldDist = spacing(event);
            // Pinches that start with fingers closer than 10 px are ignored, since a tiny oldDist
            // would make the newDist / oldDist ratio jump.
            if (oldDist > 10f) {
                savedMatrix.set(matrix);
                midPoint(mid, event);
                mode = ZOOM;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (mode == DRAG) { 
            	// Restarting from savedMatrix makes the translation relative to touch-down rather
            	// than adding up across moves.
            	matrix.set(savedMatrix);
                
            	// aux is a trial move used only to test where the image's edges would land.
            	Matrix aux = new Matrix();
            	aux.set(matrix);
            	aux.postTranslate(event.getX() - start.x, event.getY() - start.y);
            	float[] values = new float[9];
            	aux.getValues(values); 
            	
				float scaleX = values[Matrix.MSCALE_X];
				float transX = values[Matrix.MTRANS_X];
				float transY = values[Matrix.MTRANS_Y];
				float bmpRight = transX + scaleX * imagem.getWidth();
				float bmpBottom = transY + scaleX * imagem.getHeight();
				
				float movimentoY = event.getY() - start.y;
				float movimentoX = event.getX() - start.x;
				
				// impede que a imagem seja arrastada alem do centro da tela
				float[] valuesAux = new float[9];
            	matrix.getValues(valuesAux);
				// When the trial edge passes the centre, the move is cut to exactly reach it:
				// saved transX 300, xLimit 540 and a +400 drag give a trial of 700 > 540, so
				// movimentoX becomes 540 - 300 = 240.
				if(transY > yLimit)
	            {
					movimentoY = yLimit - valuesAux[Matrix.MTRANS_Y];
	            }
				else if(bmpBottom < yLimit)
				{
					movimentoY = yLimit - (valuesAux[Matrix.MTRANS_Y]+imagem.getHeight()*valuesAux[Matrix.MSCALE_X]);
				}
				if(transX > xLimit)
	            {
					movimentoX = xLimit - valuesAux[Matrix.MTRANS_X];
	            }
				else if(bmpRight < xLimit)
				{
					movimentoX = xLimit - (valuesAux[Matrix.MTRANS_X]+imagem.getWidth()*valuesAux[Matrix.MSCALE_X]);
				}

            	matrix.postTranslate(movimentoX, movimentoY);
            	
            } else if (mode == ZOOM) {
            	// Cleared on every zoom move so the restore at the end runs only if this move
            	// falls below minScale.
            	minZoom = false;
                float newDist = spacing(event);
                if (newDist > 10f) {
                    matrix.set(savedMatrix);
                    // Scale is relative to the pinch start: oldDist 200 and newDist 300 give 1.5
                    // applied to savedMatrix.
                    scale = (newDist / oldDist); 
                    matrix.postScale(scale, scale, mid.x, mid.y);
                    matrix.getValues(matrixValues);
                    zoom = matrixValues[Matrix.MSCALE_X];
                    if(zoom < minScale) {
                    	minZoom = true;
                    }
                    else 
                    {
	                    // Rescales back to the cap, e.g. zoom 6 gives scale 5 / 6, leaving
	                    // MSCALE_X at 5.
	                    if (zoom > maxScale) {
	                    	scale = maxScale / zoom;
	                    	matrix.postScale(scale, scale, mid.x, mid.y);
	                    }
                    }
                }
            }
            break;
        }
        // Runs after every action, including DRAG and UP, so while minZoom stays true the image
        // always snaps back to the starting fit.
        if (minZoom) {
        	matrix.set(originalMatrix);
        }  
        view.setImageMatrix(matrix);
		
		// Consuming the event keeps later MOVE and UP events for this gesture coming to this
		// listener.
		return true;
	}
	
	// calcula a distancia
   private float spacing(WrapMotionEvent event) {
      // Needs at least two pointers; e.g. fingers 3 px apart in x and 4 px in y give 5.
      float x = event.getX(0) - event.getX(1);
      float y = event.getY(0) - event.getY(1);
      return (float) Math.sqrt(x * x + y * y);
   }

   //calcula o meio da distancia
   private void midPoint(PointF point, WrapMotionEvent event) {
      // Averages the first two pointers; this point is the pivot for every later postScale in the
      // pinch.
      float x = event.getX(0) + event.getX(1);
      float y = event.getY(0) + event.getY(1);
      point.set(x / 2, y / 2);
   }
}
