package standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for Oracle's dbv: verifies FILE= page by page (BLOCKSIZE=, up to END=) and prints the
 * DBVERIFY summary it counts. A page of zeros is empty; any other page is processed, and it fails
 * when the XOR of its 16-bit words is not zero, as an Oracle block's checksum makes it.
 */
public final class Dbv {

    private Dbv() {
    }

    public static void main(String[] args) throws IOException {
        int blockSize = 8192;
        long end = Long.MAX_VALUE;
        String file = null;
        for (String arg : args) {
            String value = arg.substring(arg.indexOf('=') + 1);
            if (arg.startsWith("BLOCKSIZE=")) {
                blockSize = Integer.parseInt(value);
            } else if (arg.startsWith("END=")) {
                end = Long.parseLong(value);
            } else if (arg.startsWith("FILE=")) {
                file = value.replace("'", "");
            }
        }
        System.out.println("DBVERIFY: stand-in");
        System.out.println();
        Path path = Paths.get(file);
        if (!Files.isReadable(path)) {
            System.out.println("DBV-00100: Specified FILE (" + file + ") not accessible");
            System.exit(1);
        }
        byte[] data = Files.readAllBytes(path);
        long examined = 0;
        long empty = 0;
        long failing = 0;
        for (int offset = 0; offset + blockSize <= data.length && examined <= end; offset += blockSize) {
            examined++;
            int xor = 0;
            boolean zero = true;
            for (int i = offset; i < offset + blockSize; i += 2) {
                int word = ((data[i] & 0xff) << 8) | (data[i + 1] & 0xff);
                xor ^= word;
                zero &= word == 0;
            }
            if (zero) {
                empty++;
            } else if (xor != 0) {
                failing++;
            }
        }
        System.out.println("DBVERIFY - Verification starting : FILE = " + file);
        System.out.println();
        System.out.println();
        System.out.println("DBVERIFY - Verification complete");
        System.out.println();
        System.out.println("Total Pages Examined         : " + examined);
        System.out.println("Total Pages Processed (Data) : " + (examined - empty));
        System.out.println("Total Pages Failing   (Data) : " + failing);
        System.out.println("Total Pages Empty            : " + empty);
        System.out.println("Total Pages Marked Corrupt   : " + failing);
    }
}
