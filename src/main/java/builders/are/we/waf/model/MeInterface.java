/*
 * Contract for model objects that expose an integer id, a name and a text form.
 */
package builders.are.we.waf.model;

public interface MeInterface {
	public int getId();
	public String getName();
	@Override
	public String toString();

}
