/*
 * Licence kinds with two checks: isValid is false only for evaluation, and isCommercial is true
 * for professional and evaluation.
 */
package norterex;

public enum LicenseType {
	professional,
	evaluation,
	hobby,
	nonCommercial;

	public boolean isValid()
	{
		return this != evaluation;
	}

	public boolean isCommercial()
	{
		return this == professional || this == evaluation;
	}
}
