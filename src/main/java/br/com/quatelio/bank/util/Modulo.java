/*
 * Check-digit helpers over decimal digit strings: mod10 and the mod11 family weight digits from
 * the right, while mod1110 weights them from the left through weightedSum. Every digit is read
 * through digit, which throws IllegalArgumentException on any non-digit character.
 */
package br.com.quatelio.bank.util;

public class Modulo
{
	public static int mod10(String data)
	{
		int soma = 0;

		for (int i = 0, j = data.length() - 1; j >= 0; i++, j--)
		{
			int termo = digit(data, j);
			// The weight alternates 2,1,2… starting at the rightmost digit, and the products'
			// decimal digits are added, so 7*2=14 adds 1+4=5.
			termo *= 2 - (i % 2);

			while (termo > 0)
			{
				soma += termo % 10;
				termo /= 10;
			}
		}

		int resto = soma % 10;
		return resto != 0 ? 10 - resto : 0;
	}

	public static int mod11(String data, int caso10, int caso11){
		return mod11(data, 2, 9, caso10, caso11);
		
	}

	public static int mod11(String data, int baseMin, int baseMax, int caso10, int caso11)
	{
		int soma = sumMod11(data, baseMin, baseMax);
		// Example: a sum of 22 gives 11-0=11, which maps to caso11; a sum of 23 gives 11-1=10,
		// which maps to caso10.
		int dac = 11 - (soma % 11);

		if (dac == 10)
		{
			dac = caso10;
		}
		else if (dac == 11)
		{
			dac = caso11;
		}

		return dac;
	}

	public static int mod11_10(String data){
		int soma = sumMod11(data, 2, 9) * 10;
		int resto = soma % 11;
		return resto != 10 ? resto : 0;
	}
	
	public static int sumMod11(String data, int baseMin, int baseMax){
		int base = baseMax - baseMin + 1;
		int soma = 0;

		for (int i = 0, j = data.length() - 1; j >= 0; i++, j--)
		{
			// With baseMin 2 and baseMax 9, base is 8, so the weights run 2..9 from the rightmost
			// digit and then repeat.
			int termo = digit(data, j) * ((i % base) + baseMin);
			soma += termo;
		}
		return soma;
	}

	private static int[] MOD1110 = null;

	public static int mod1110(String data)
	{
		if (MOD1110 == null)
		{
			MOD1110 = new int[]{11, 10, 9, 8, 7, 6, 5, 4, 3, 2};
		}

		int soma = weightedSum(data, MOD1110);
		int resto = soma % 11;
		
		int modulo = resto != 10 ? resto : 0;
		return modulo;
	}
	
	public static int weightedSum(String data, int[] weights)
	{
		int soma = 0;

		for (int i = 0; i < data.length(); i++)
		{
			int base = weights[i % weights.length];
			int termo = digit(data, i) * base;
			soma += termo;
		}

		return soma;
	}

	private static int digit(String string, int index)
	{
		char c = string.charAt(index);

		int i = c - '0';

		if (i < 0 || i > 9)
			throw new IllegalArgumentException("Not a digit: " + c);

		return i;
	}
}
