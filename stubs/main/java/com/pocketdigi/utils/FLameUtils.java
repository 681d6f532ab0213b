// Stand-in for the native LAME wrapper com.pocketdigi.utils.FLameUtils (libmp3lame through JNI),
// which cannot be had: the same members, the encoding done in Java by de.sciss:jump3r.
// The raw file is 16-bit PCM as ChatViewHandler writes it (DataOutputStream.writeShort, big-endian).
package com.pocketdigi.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;

import de.sciss.jump3r.lowlevel.LameEncoder;

public class FLameUtils {

	private int numChannels;
	private int sampleRate;
	private int bitRate;

	public FLameUtils(int numChannels, int sampleRate, int bitRate) {
		this.numChannels = numChannels;
		this.sampleRate = sampleRate;
		this.bitRate = bitRate;
	}

	public boolean raw2mp3(String rawPath, String mp3Path) {
		AudioFormat source = new AudioFormat(sampleRate, 16, numChannels, true, true);
		LameEncoder encoder = new LameEncoder(source, bitRate,
				numChannels == 1 ? LameEncoder.CHANNEL_MODE_MONO : LameEncoder.CHANNEL_MODE_JOINT_STEREO,
				LameEncoder.QUALITY_MIDDLE, false);
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new BufferedInputStream(new FileInputStream(rawPath));
			out = new BufferedOutputStream(new FileOutputStream(mp3Path));
			byte[] pcm = new byte[encoder.getPCMBufferSize()];
			byte[] mp3 = new byte[encoder.getMP3BufferSize()];
			int read;
			while ((read = readFully(in, pcm)) > 0) {
				int len = encoder.encodeBuffer(pcm, 0, read, mp3);
				out.write(mp3, 0, len);
			}
			int len = encoder.encodeFinish(mp3);
			out.write(mp3, 0, len);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			encoder.close();
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException e) {
			}
		}
	}

	private static int readFully(InputStream in, byte[] buffer) throws IOException {
		int total = 0;
		int read;
		while (total < buffer.length && (read = in.read(buffer, total, buffer.length - total)) > 0)
			total += read;
		return total;
	}
}
