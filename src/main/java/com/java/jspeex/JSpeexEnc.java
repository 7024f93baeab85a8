package com.java.jspeex;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.xiph.speex.OggSpeexWriter;
import org.xiph.speex.SpeexEncoder;

/**
 * Encodes raw 16-bit little-endian PCM (format 0) into Ogg Speex (format 1), one frame per Ogg
 * packet. The last frame is padded with silence, so the output holds at most one frame more than
 * the input.
 */
public class JSpeexEnc {

	private static final int QUALITY = 8;

	public String srcFile;
	public String destFile;
	public int srcFormat;
	public int destFormat;
	/** 0 debug, 1 info, 2 warn, 3 errors only (errors are thrown). */
	public int printlevel;
	/** Speex mode: 0 narrowband, 1 wideband, 2 ultra-wideband. */
	public int mode;
	public boolean vbr;
	public int sampleRate;
	public int channels;

	public void encode() throws IOException {
		if (srcFormat != 0 || destFormat != 1) {
			throw new IOException("only raw pcm (0) to ogg speex (1) is supported");
		}
		SpeexEncoder encoder = new SpeexEncoder();
		if (!encoder.init(mode, QUALITY, sampleRate, channels)) {
			throw new IOException("bad speex mode " + mode);
		}
		if (vbr) {
			encoder.getEncoder().setVbr(true);
			encoder.getEncoder().setVbrQuality(QUALITY);
		}
		int frameBytes = 2 * channels * encoder.getFrameSize();
		byte[] pcm = new byte[frameBytes];
		byte[] spx = new byte[frameBytes];
		int frames = 0;
		InputStream in = new BufferedInputStream(new FileInputStream(srcFile));
		OggSpeexWriter writer = new OggSpeexWriter(mode, sampleRate, channels, 1, vbr);
		try {
			writer.open(destFile);
			writer.writeHeader("Encoded with: " + SpeexEncoder.VERSION);
			int len;
			while ((len = readFull(in, pcm)) > 0) {
				Arrays.fill(pcm, len, frameBytes, (byte) 0);
				encoder.processData(pcm, 0, frameBytes);
				writer.writePacket(spx, 0, encoder.getProcessedData(spx, 0));
				frames++;
			}
		} finally {
			in.close();
			writer.close();
		}
		if (printlevel <= 1) {
			System.out.println("encoded " + frames + " frames of " + srcFile + " to " + destFile);
		}
	}

	/**
	 * Reads until buf is full or the stream ends; returns the bytes read.
	 */
	static int readFull(InputStream in, byte[] buf) throws IOException {
		int off = 0;
		int n;
		while (off < buf.length && (n = in.read(buf, off, buf.length - off)) > 0) {
			off += n;
		}
		return off;
	}
}
