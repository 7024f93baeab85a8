package com.java.jspeex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;

import org.xiph.speex.SpeexDecoder;

/**
 * Decodes Ogg Speex (format 1) into raw 16-bit little-endian PCM (format 0). The Ogg pages are
 * read here: the first packet is the Speex header (mode, rate, channels, frames per packet), the
 * second the comment, the rest audio.
 */
public class JSpeexDec {

	public String srcFile;
	public String destFile;
	public int srcFormat;
	public int destFormat;
	/** 0 debug, 1 info, 2 warn, 3 errors only (errors are thrown). */
	public int printlevel;
	/** Perceptual enhancement of the decoded speech. */
	public boolean enhanced;

	private SpeexDecoder decoder;
	private int framesPerPacket;
	private int packets;

	public void decode() throws IOException {
		if (srcFormat != 1 || destFormat != 0) {
			throw new IOException("only ogg speex (1) to raw pcm (0) is supported");
		}
		decoder = null;
		packets = 0;
		InputStream in = new BufferedInputStream(new FileInputStream(srcFile));
		OutputStream out = new BufferedOutputStream(new FileOutputStream(destFile));
		try {
			byte[] header = new byte[27];
			ByteArrayOutputStream packet = new ByteArrayOutputStream();
			// Ogg page: "OggS", version, type, granule (8), serial, sequence, crc, segment count,
			// segment table, data. A segment under 255 bytes ends a packet.
			while (JSpeexEnc.readFull(in, header) == header.length) {
				if (header[0] != 'O' || header[1] != 'g' || header[2] != 'g' || header[3] != 'S') {
					throw new StreamCorruptedException("not an ogg page");
				}
				byte[] segments = new byte[header[26] & 0xff];
				readAll(in, segments);
				for (byte segment : segments) {
					byte[] data = new byte[segment & 0xff];
					readAll(in, data);
					packet.write(data, 0, data.length);
					if (data.length < 255) {
						decodePacket(packet.toByteArray(), out);
						packet.reset();
					}
				}
			}
		} finally {
			in.close();
			out.close();
		}
		if (printlevel <= 1) {
			System.out.println("decoded " + packets + " packets of " + srcFile + " to " + destFile);
		}
	}

	private void decodePacket(byte[] p, OutputStream out) throws IOException {
		if (packets++ == 0) {
			if (p.length < 68 || !new String(p, 0, 8, "ISO-8859-1").equals("Speex   ")) {
				throw new StreamCorruptedException("no speex header");
			}
			int rate = readInt(p, 36);
			int mode = readInt(p, 40);
			int channels = readInt(p, 48);
			framesPerPacket = Math.max(1, readInt(p, 64));
			decoder = new SpeexDecoder();
			if (!decoder.init(mode, rate, channels, enhanced)) {
				throw new StreamCorruptedException("bad speex mode " + mode);
			}
		} else if (packets > 2) {
			decoder.processData(p, 0, p.length);
			for (int i = 1; i < framesPerPacket; i++) {
				decoder.processData(false);
			}
			byte[] pcm = new byte[decoder.getProcessedDataByteSize()];
			out.write(pcm, 0, decoder.getProcessedData(pcm, 0));
		}
	}

	private static void readAll(InputStream in, byte[] buf) throws IOException {
		if (JSpeexEnc.readFull(in, buf) < buf.length) {
			throw new StreamCorruptedException("ogg page cut short");
		}
	}

	private static int readInt(byte[] b, int off) {
		return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
	}
}
