package com.jalrorel.game.montezuma2;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import org.junit.Test;

public class XIntTest {
	@Test
	public void savedValueReadsBackAfterArithmetic() throws Exception {
		XInt gold = new XInt(250);
		gold.sub(75);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		gold.writeTo(new DataOutputStream(bytes));
		XInt loaded = new XInt(0);
		loaded.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals(175, loaded.get());
	}
}
