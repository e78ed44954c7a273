/*
 * Finishes output by flushing and then closing the writer given to the constructor.
 */
package jp.co.telranex.sqltool;

import java.io.PrintWriter;

public class StreamFinisher extends NullFinisher {

	public StreamFinisher(ToolParam prm, PrintWriter pw)
	{
		super(prm, pw);
	}
	
	public void endPrint()
	{
		pw.flush();
		pw.close();
	}
}
