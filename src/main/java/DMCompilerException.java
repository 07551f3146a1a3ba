import jssc.SerialPortException;

// Error of a DM board operation; a serial port error it comes from is kept as the cause.
public class DMCompilerException extends Exception {
	public DMCompilerException(String exceptionType)
	{ super(exceptionType) ; }
	
	public DMCompilerException(String exceptionType, SerialPortException ex)
	{ super(exceptionType, ex) ; }
	
	public String getExceptionType() { return getMessage(); }
}
