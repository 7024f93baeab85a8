/*
 * Wraps Speex encoding and decoding of audio files by filling the public settings of a JSpeexEnc
 * or JSpeexDec and then calling its encode or decode method. encode and decode take explicit
 * paths. The build helpers derive the output path from the input and return the configured object
 * without running it. Encoder and decoder use mirrored srcFormat and destFormat values.
 */
package com.java.jspeex;

import java.io.File;
import java.io.IOException;

/** * Java Speex 入口类，指定入口方法，编码、解码参数等 
 *  
 */
public class Jspeex {
	/**
	 * Entry point.
	 */
	public static void main(String args[]) throws IOException {
		final String FILE_PATH = "D:/data/lasf/pcms/2013/8/16";
		final String INPUT_FILE_NAME = "2140219_1379328425474.pcm";
		File pcmFile = new File(FILE_PATH, INPUT_FILE_NAME);
		File spxFile = new File(FILE_PATH, INPUT_FILE_NAME + ".spx");
		String spxPath = spxFile.getAbsolutePath();
		String pcmPath = pcmFile.getAbsolutePath();
		// Decodes the .spx file stored beside the fixed pcm input, writing the result to the pcm
		// path.
		decode(spxPath, pcmPath);
	}

	/**
	 * 生成编码器默认参数
	 * 
	 * @param srcFile
	 * @param mode
	 * @param sampleRate
	 * @param channels
	 * @param vbr
	 * @return
	 */
	protected static JSpeexEnc buildEncoder(String srcFile, int mode,
			int sampleRate, int channels, boolean vbr) {
		JSpeexEnc enc = new JSpeexEnc();
		enc.srcFile = srcFile;
		// Appends .spx to the source path, so a.pcm becomes a.pcm.spx.
		enc.destFile = srcFile + ".spx";
		enc.srcFormat = 0;
		enc.destFormat = 1;
		enc.printlevel = 3;
		enc.mode = mode;
		enc.vbr = vbr;
		enc.sampleRate = sampleRate;
		enc.channels = channels;
		return enc;
	}

	/**
	 * 生成解码器默认参数
	 * 
	 * @param source
	 * @return
	 */
	protected static JSpeexDec buildDecoder(String source) {
		JSpeexDec dec = new JSpeexDec();
		dec.srcFile = source;
		// The output name gains -encdec.pcm, so a.spx yields a.spx-encdec.pcm.
		dec.destFile = source + "-encdec.pcm";
		dec.srcFormat = 1;
		dec.destFormat = 0;
		dec.printlevel = 3;
		dec.enhanced = true;
		return dec;
	}

	/**
	 * 使用固定参数将pcm编码为spx
	 * 
	 * @param srcFile
	 * @param destFile
	 * @throws IOException
	 */
	public static void encode(String srcFile, String destFile)
			throws IOException {
		int mode = 0;
		boolean vbr = false;
		// Fixed settings: 16000 Hz, one channel, mode 0 and vbr off.
		int sampleRate = 16000;
		int channels = 1;
		JSpeexEnc enc = new JSpeexEnc();
		enc.srcFile = srcFile;
		enc.destFile = destFile;
		enc.srcFormat = 0;
		enc.destFormat = 1;
		enc.printlevel = 3;
		enc.mode = mode;
		enc.vbr = vbr;
		enc.sampleRate = sampleRate;
		enc.channels = channels;
		enc.encode();
	}

	/**
	 * 解码spx文件为pcm
	 * 
	 * @param srcFile
	 * @param destFile
	 * @throws IOException
	 */
	public static void decode(String srcFile, String destFile)
			throws IOException {
		JSpeexDec dec = new JSpeexDec();
		dec.srcFile = srcFile;
		dec.destFile = destFile;
		dec.srcFormat = 1;
		dec.destFormat = 0;
		dec.printlevel = 3;
		dec.enhanced = true;
		dec.decode();
	}
}
