/*
 * Describes one command-line option: its name, the character written before it, how many values
 * follow it, and optionally a fixed position. A negative value count is stored as zero, and
 * Integer.MIN_VALUE in the position means no position was given.
 */
package nl.dalletia.haarlemtools.jgsmdframework.data.items;

public class JGSMDCommandLineParameter
{
	private final String gCommand;
	private final char gCommandStart;
	private final int  gExpectedValues;
	private final int  gPosition;
	
	public JGSMDCommandLineParameter(String command, char commandStart, int expectedValues)
	{
		this.gCommand = command;
		this.gCommandStart = commandStart;
		this.gExpectedValues = Math.max(0, expectedValues);
		this.gPosition = Integer.MIN_VALUE;
	}
	
	public JGSMDCommandLineParameter(String command, char commandStart, int expectedValues, int position)
	{
		this.gCommand = command;
		this.gCommandStart = commandStart;
		this.gExpectedValues = Math.max(0, expectedValues);
		this.gPosition = position;
	}
	
	public String getCommand()
	{
		// Adding the char to the name builds the option text, so '-' and "v" give "-v".
		return this.gCommandStart + this.gCommand;
	}	
	
	public String getCommandName()
	{
		return this.gCommand;
	}	

	public int getExpectedValues()
	{
		return this.gExpectedValues;
	}

	public int getPosition()
	{
		return this.gPosition;
	}
}
