/*
 * Classifies barcode distance by the width of its ROI relative to the image, keeps the last
 * MEMORIA classes in a sliding window and votes on them. distancia() also stamps
 * ultimaDistanciaRuim whenever the vote is not a majority BOA, so tempoDistanciaBoa tells since
 * when the distance has been good. Texts and commands are looked up by the voted class's ordinal.
 */
package br.com.quatelio.barcode;

import com.google.zxing.BinaryBitmap;

import java.util.ArrayList;
import java.util.List;

public class DistanciaITF44
{

	/**
	 * These codes equal the ordinals of Distancia.
	 */
	public static final int DIST_DESCONHECIDO = 0;
	public static final int DIST_MUITO_LONGE = 1;
	public static final int DIST_LONGE = 2;
	public static final int DIST_BOA = 3;
	public static final int DIST_PERTO = 4;

	private static final float DESCONHECIDO = 0.00f;
	private static final float MLONGE = 0.50f;
	private static final float LONGE = 0.80f;
	private static final float BOA = 0.95f;

	public static final int MEMORIA = 5;
	public static final int DISTANCIAS = 5;

	public static enum Distancia
	{
		DESCONHECIDO,
		MUITO_LONGE,
		LONGE,
		BOA,
		PERTO
	}

	private List<Distancia> lastROIs = new ArrayList<Distancia>(MEMORIA);
	private long ultimaDistanciaRuim;
	/**
	 * Both arrays are indexed by Distancia ordinal, so texts and cmds need at least five entries.
	 */
	private String[] texts;
	private String[] cmds;

	public DistanciaITF44(String[] txtDistancias,
						  String[] cmdDistancias)
	{
		this.texts = txtDistancias;
		this.cmds = cmdDistancias;
		this.ultimaDistanciaRuim = System.currentTimeMillis();
	}

	public long tempoDistanciaBoa()
	{
		return this.ultimaDistanciaRuim;
	}

	public boolean distanciaBoa()
	{
		return distancia().equals(Distancia.BOA);
	}

	public int[] addROI(BinaryBitmap bitmap)
	{
		int[] roi = BarcodeROI.findROI1D(bitmap);
		addROI(roi, bitmap.getWidth());
		return roi;
	}

	public void addROI(int[] roi, int width)
	{
		if (lastROIs.size() == MEMORIA)
		{
			lastROIs.remove(0);
		}
		lastROIs.add(distancia(roi, width));
	}

	public Distancia distancia()
	{

		Distancia result = Distancia.DESCONHECIDO;
		// Until five ROIs are stored, the result stays DESCONHECIDO.
		if (lastROIs.size() == MEMORIA)
		{
			int count;
			int maxCount = 0;
			int[] counts = new int[Distancia.values().length];

			for (Distancia d : lastROIs)
			{
				int ordinal = d.ordinal();
				counts[ordinal]++;

				count = counts[ordinal];

				// Because of >=, a later class wins a tie. For example, LONGE,BOA,LONGE,BOA,PERTO
				// returns BOA with maxCount 2, which is no majority, so the timestamp still moves.
				if (count >= maxCount)
				{
					maxCount = count;
					result = d;
				}
			}

			// A majority means at least 3 of the 5 votes.
			if (maxCount > MEMORIA/2)
			{
				if (!result.equals(Distancia.BOA))
				{
					ultimaDistanciaRuim = System.currentTimeMillis();
				}

			}
			else
			{
				ultimaDistanciaRuim = System.currentTimeMillis();
			}
		}
		else
		{
			ultimaDistanciaRuim = System.currentTimeMillis();
		}

		return result;
	}

	public String cmdValue()
	{
		Distancia distancia = distancia();
		return this.cmds[distancia.ordinal()];
	}

	public String stringValue()
	{
		return this.texts[distancia().ordinal()];
	}

	public void clear()
	{
		lastROIs.clear();
		this.ultimaDistanciaRuim = System.currentTimeMillis();
	}

	private static Distancia distancia(int[] ROI, int width)
	{
		Distancia result;

		if (ROI == null)
		{
			result = Distancia.DESCONHECIDO;
		}

		else
		{
			int d = Math.abs(ROI[0] - ROI[2]);
			// Example: a span of 480 in a 640-wide image gives 0.75, which is LONGE; 0.95 and
			// above is PERTO.
			float proporcao = (float) d / (float) width;

			if (proporcao < DESCONHECIDO) result = Distancia.DESCONHECIDO;
			else if (proporcao < MLONGE) result = Distancia.MUITO_LONGE;
			else if (proporcao < LONGE) result = Distancia.LONGE;
			else if (proporcao < BOA) result = Distancia.BOA;
			else result = Distancia.PERTO;
		}

		return result;
	}
}
