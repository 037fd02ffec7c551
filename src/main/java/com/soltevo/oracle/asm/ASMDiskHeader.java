package com.soltevo.oracle.asm;

import com.soltevo.common.logging.MessageBundle;
import com.soltevo.common.logging.NALogger;
import com.soltevo.common.util.StringUtils;
import com.soltevo.oracle.logging.MsgKey;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;

/**
 * Rewrites the disk group name inside the first 4096 bytes of an ASM disk and recomputes the
 * header parity, so the block still XORs to zero.
 */
public class ASMDiskHeader {
	private static final NALogger logger = NALogger.getLogger();

	/**
	 * Size of ASM header.
	 */
	static final int ASM_HEADER_SIZE = 4096; 

	/**
	 * The byte offset from the beginning of the ASM header where the disk group name field begins.
	 */
	static final int DISK_GROUP_NAME_BYTE_OFFSET = 104;
	
	/**
	 * Number of bytes reserved for the disk group name in an ASM header.
	 */	
	static final int DISK_GROUP_NAME_BYTE_LENGTH = 30;
	
	/**
	 * The offset that the parity word appears as an offset of four byte (a word) on the ASM header block.
	 */
	static final int PARITY_WORD_OFFSET = 3;
	
	/**
	 * The offset in bytes that the parity word appears on the ASM header block.
	 */
	static final int PARITY_BYTE_OFFSET = (PARITY_WORD_OFFSET * 4);
	
	/**
	 * Source disk (e.g., /dev/sde1)
	 */
	private File file;
	
	public ASMDiskHeader(File file) {
		this.file = file;
	}
	
	/**
	 * Writes the disk group name to the ASM header block on the disk.
	 * 
	 * @param newDiskGroupName new name of the disk group.
	 */
	public void writeDiskGroupName(String newDiskGroupName) {
		// Disk names cannot contain lower case characters
		if (!StringUtils.isUpperCase(newDiskGroupName)) {
			throw new IllegalArgumentException(MessageBundle.localizeMessage(MsgKey.ASM_HEADER_DISK_NAME_NOT_ALL_UPPER_CASE,
					newDiskGroupName));
		}

		RandomAccessFile randomAccessFile = null;
		try {
			// Character set used by ASM disk groups
			Charset asciiCharset = Charset.forName("US-ASCII");
			
			// The disk group name should not be too long
			if (newDiskGroupName.length() > DISK_GROUP_NAME_BYTE_LENGTH) { 
				throw new IllegalArgumentException(MessageBundle.localizeMessage(MsgKey.ASM_HEADER_DISK_NAME_TOO_LONG,
						file, DISK_GROUP_NAME_BYTE_LENGTH));
			}
			
			// Does the file exist?
			if (!file.exists()) {
				throw new FileNotFoundException(file.getAbsolutePath()); // FileNotFoundException is not localized!
			}
			
			// Open the file
			randomAccessFile = new RandomAccessFile(file, "rw");
			FileChannel fileChannel = randomAccessFile.getChannel();
			
			// Read the ASM header block into memory from the disk
			byte[] blockBytes = new byte[ASM_HEADER_SIZE];
			ByteBuffer blockByteBuffer = ByteBuffer.wrap(blockBytes);
			blockByteBuffer.order(ByteOrder.BIG_ENDIAN);
			// A single read; any bytes not read stay zero in the array.
			fileChannel.read(blockByteBuffer);
			
			// Collect the pre-existing disk group name
			ByteBuffer diskGroupNameByteBuffer = ByteBuffer.wrap(blockBytes, DISK_GROUP_NAME_BYTE_OFFSET, DISK_GROUP_NAME_BYTE_LENGTH);
			// Place a mark where the name begins so we can easily rewind to the same position using reset()
			diskGroupNameByteBuffer.mark(); 
			
			// Decode the underlying bytes that make up the pre-existing disk group name
			CharBuffer diskGroupNameCharBuffer = asciiCharset.decode(diskGroupNameByteBuffer);
			// The old name ends at the first zero byte and is used only for the log.
			StringBuilder originalDiskGroupName = new StringBuilder();
			while (diskGroupNameCharBuffer.hasRemaining()) {
				char c = diskGroupNameCharBuffer.get();
				if (c == 0) { // Did we encounter a terminating character?
					break;
				}
				originalDiskGroupName.append(c);
			}
			
			// Log the disk group name change
			logger.info(MsgKey.ASM_HEADER_WRITING_DISK_GROUP_NAME,
					file.getAbsolutePath(), originalDiskGroupName, newDiskGroupName);
			
			// Encode the new disk group name as a byte buffer
			ByteBuffer asciiEncodedDiskGroupName = asciiCharset.encode(newDiskGroupName);
			
			// Rewind to the position where we found the original disk group name
			diskGroupNameByteBuffer.reset();
			
			// Store the new disk group name into the header
			diskGroupNameByteBuffer.put(asciiEncodedDiskGroupName);
			
			// Pad the reamining characters with zero. ASM does this when it creates a disk header during initialization.
			while (diskGroupNameByteBuffer.hasRemaining()) {
				diskGroupNameByteBuffer.put((byte) 0);
			}
			
			// Update the parity of the disk with the new disk group name. 
			blockByteBuffer.position(0);
			updateParity(blockByteBuffer);

			// Write the header at the beginning of the disk
			blockByteBuffer.position(0);
			// An absolute write at offset 0 does not depend on the channel position left by the
			// read.
			fileChannel.write(blockByteBuffer, 0);
			
			// Cleanup!
			fileChannel.close();
			randomAccessFile.close();
		} catch (IOException e) {
			throw new ASMException(MessageBundle.localizeMessage(MsgKey.ASM_HEADER_IO_EXCEPTION, 
					file.getAbsolutePath(), e.getLocalizedMessage()), e);
		} finally {
			// Also closes the channel when a read or write failed.
			IOUtils.closeQuietly(randomAccessFile);
		}
	}
	
	/**
	 * Computes and sets the parity word on the ASM header block.<br>
	 * The parity word in the header guarantees that XOR'ing all words in the ASM header block (including the parity word) results in a zero. A non zero result indicates that the disk may have become corrupted. 
	 * 
	 * @param byteBuffer
	 */
	protected static void updateParity(ByteBuffer byteBuffer) {
		// XOR of all words, old parity included, gives sum. old ^ sum is then the XOR of every
		// other word. Example: words 0x1, 0x2 and parity 0x7 give sum 0x4 and new parity 0x3, and
		// 0x1 ^ 0x2 ^ 0x3 = 0. The buffer must start at 0, and its remaining length must be a
		// multiple of 4.
		int sum = 0;

		// Compute the sum of all words. The sum should not include the parity word so it should be initialized to equal the parity word.
		// But, we can only write the parity after done "reading" the parity word to complete the computation.
		while (byteBuffer.hasRemaining()) {
			sum ^= byteBuffer.getInt();
		}

		// Fetch the parity
		int oldParity = byteBuffer.getInt(PARITY_BYTE_OFFSET);
		
		// Fix the parity in the block to complete the computation
		int newParity = oldParity ^ sum;
		byteBuffer.putInt(PARITY_BYTE_OFFSET, newParity);
	}
}
