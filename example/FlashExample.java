// Finds the DM board, erases its flash, writes a text at address 0 and verifies it.
// Usage: java -cp "target/classes:$(cat target/classpath.txt)" example/FlashExample.java <port|auto> <text>
public class FlashExample {
	public static void main(String[] args) throws Exception
	{
		DMSerialCommLib board = new DMSerialCommLib(args[0]) ;
		int found = board.serialAutoConnect() ;
		if(found!=1) { System.out.println("No DM board v."+board.getDMBoardVersionRequired()+" found: "+found) ; return ; }
		
		board.eraseEntireFlash() ;
		while(!board.isEraseDone()) { System.out.printf("Erase: %.0f%%%n", 100*board.getEraseStatus()) ; Thread.sleep(1000) ; }
		board.writeStringToFlash(0, args[1]) ;
		while(!board.isWriteDone()) { System.out.printf("Write: %.0f%%%n", 100*board.getWriteStatus()) ; Thread.sleep(100) ; }
		board.verifyFlashContent(args[1]) ;
		while(!board.isVerifyDone()) { System.out.printf("Verify: %.0f%%%n", 100*board.getVerifyStatus()) ; Thread.sleep(100) ; }
		
		if(board.isVerifyOK()) { System.out.println("Verified: \""+args[1]+"\" is in the flash") ; }
		else { System.out.println("Verify failed at byte "+board.verifyErrorByte()) ; }
		board.serialDisconnect() ;
	}
}
