package LorlaTro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** The data files' format: every array is a short count, then its entries, big-endian. */
public class AbstractCanvasTest {

	@Test
	public void readsNestedArraysInOrder() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(2); out.writeShort(-7); out.writeShort(300);          // short[] {-7, 300}
		out.writeShort(2);                                                    // int[][] of 2
		out.writeShort(1); out.writeInt(70000);
		out.writeShort(0);
		out.writeShort(1); out.writeShort(1); out.writeShort(1); out.writeShort(5); // short[][][]
		out.writeShort(1); out.writeInt(-1);                                  // int[] after them
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));

		assertArrayEquals(new short[] { -7, 300 }, AbstractCanvas.getNextShortArray(in, null));
		int[][] ints = AbstractCanvas.getNextInt2DArray(in, null);
		assertArrayEquals(new int[] { 70000 }, ints[0]);
		assertEquals(0, ints[1].length);
		assertEquals(5, AbstractCanvas.getNextShort3DArray(in, null)[0][0][0]);
		assertArrayEquals(new int[] { -1 }, AbstractCanvas.getNextIntArray(in, null));
		assertEquals(0, in.available());
	}
}
