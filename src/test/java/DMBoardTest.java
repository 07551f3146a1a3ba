import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

// Each board job through DMSerialCommLib, against the board stand-in stubs/dmboard.py
@Timeout(30)
class DMBoardTest {
	private Process board ;
	private DMSerialCommLib lib ;
	
	// Starts the stand-in and returns the port that it prints
	private String startBoard(String version) throws Exception
	{
		if(board!=null) { board.destroy() ; }
		board = new ProcessBuilder("python3", "stubs/dmboard.py", version).start() ;
		return new BufferedReader(new InputStreamReader(board.getInputStream())).readLine() ;
	}
	private void connect() throws Exception
	{
		lib = new DMSerialCommLib(startBoard("4")) ;
		assertEquals(1, lib.serialAutoConnect()) ;
	}
	private static void waitUntil(BooleanSupplier done) throws InterruptedException
	{ while(!done.getAsBoolean()) { Thread.sleep(5) ; } }
	private void write(int addr, String text) throws Exception
	{ lib.writeStringToFlash(addr, text) ; waitUntil(lib::isWriteDone) ; }
	private String read(int addr, int length) throws Exception
	{ lib.readStringFromFlash(addr, length) ; waitUntil(lib::isReadDone) ; return lib.getReadData() ; }
	
	@AfterEach
	void stopBoard() throws Exception
	{
		if(lib!=null) { lib.serialDisconnect() ; }
		if(board!=null) { board.destroy() ; }
	}
	
	@Test
	void findsTheBoardById() throws Exception
	{
		connect() ;
		assertTrue(lib.isConnected()) ;
		assertEquals(9600, lib.getBaudRate()) ;
		assertEquals(4, lib.getDMBoardVersion()) ;
		lib.serialDisconnect() ;
		lib = new DMSerialCommLib(startBoard("3")) ;
		assertEquals(2, lib.serialAutoConnect()) ;
		assertFalse(lib.isConnected()) ;
		assertEquals(0, new DMSerialCommLib("/dev/ttyNOPE").serialAutoConnect()) ;
	}
	
	@Test
	void writesThenReadsBack() throws Exception
	{
		connect() ;
		write(10, "DM\nboard") ;
		assertEquals("DM\nboard", read(10, 8)) ;
	}
	
	@Test
	void overwritesWrittenBytes() throws Exception
	{
		connect() ;
		write(0, "abc") ;
		lib.overwriteStringToFlash(0, "xyz") ;
		waitUntil(lib::isWriteDone) ;
		assertEquals("xyz", read(0, 3)) ;
	}
	
	@Test
	void erasesTheFlash() throws Exception
	{
		connect() ;
		write(0, "ab") ;
		lib.eraseEntireFlash() ;
		waitUntil(lib::isEraseDone) ;
		assertEquals(1.0, lib.getEraseStatus()) ;
		assertEquals("\u00ff\u00ff", read(0, 2)) ;
	}
	
	@Test
	void dumpsUpToTheFirstEmptyChunk() throws Exception
	{
		connect() ;
		write(0, "code") ;
		write(512, "zz") ; // behind the empty chunk at 256
		lib.dumpWholeFlash() ;
		waitUntil(lib::isDumpDone) ;
		assertEquals("code", lib.getFlashDumpData()) ;
	}
	
	@Test
	void verifiesTheFlashContent() throws Exception
	{
		connect() ;
		write(0, "code") ;
		lib.verifyFlashContent("code") ;
		waitUntil(lib::isVerifyDone) ;
		assertTrue(lib.isVerifyOK()) ;
		lib.verifyFlashContent("cove") ;
		waitUntil(lib::isVerifyDone) ;
		assertFalse(lib.isVerifyOK()) ;
		assertEquals(2, lib.verifyErrorByte()) ;
	}
	
	@Test
	void sendsRawCommands() throws Exception
	{
		connect() ;
		lib.sendGetIdCommand() ;
		assertEquals("DM_ICS_\u0004", lib.waitForDataFromSerial(100, 8)) ;
		lib.serialDisconnect() ;
		assertFalse(lib.isConnected()) ;
	}
	
	@Test
	void endsAReadPastTheFlash() throws Exception
	{
		connect() ;
		write(11000, "12345678") ;
		assertEquals("12345678", read(11000, 20)) ;
	}
	
	@Test
	void refusesCallsWithoutBoardOrPastTheFlash() throws Exception
	{
		DMSerialCommLib offline = new DMSerialCommLib() ;
		assertThrows(DMCompilerException.class, () -> offline.writeRawString("id\n")) ;
		assertThrows(DMCompilerException.class, () -> offline.eraseEntireFlash()) ;
		assertThrows(DMCompilerException.class, () -> offline.writeStringToFlash(0, "a")) ;
		assertThrows(DMCompilerException.class, () -> offline.overwriteStringToFlash(0, "a")) ;
		assertThrows(DMCompilerException.class, () -> offline.sendGetIdCommand()) ;
		assertThrows(DMCompilerException.class, () -> offline.sendReadFromFlashCommand(0)) ;
		assertThrows(DMCompilerException.class, () -> offline.readStringFromFlash(0, 1)) ;
		assertThrows(DMCompilerException.class, () -> offline.dumpWholeFlash()) ;
		assertThrows(DMCompilerException.class, () -> offline.verifyFlashContent("a")) ;
		connect() ;
		write(11000, "12345678") ;
		assertThrows(DMCompilerException.class, () -> lib.writeStringToFlash(11000, "123456789")) ;
	}
}
