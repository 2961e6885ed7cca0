package rtmp;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.server.net.rtmp.event.AudioData;

public class AndroidRTMPPlayClient extends RTMPPlayClient {

	static String TAG = AndroidRTMPPlayClient.class.getName();

	boolean stopped = false;

	MediaCodec codec = null;
	ByteBuffer[] codecInputBuffers = null;
	ByteBuffer[] codecOutputBuffers = null;

	AudioTrack audioTrack = null;

	/**
	 * Builds an AAC decoder from the given codec config and a mono 16-bit AudioTrack, then starts
	 * both, after releasing those of an earlier sequence header. Returns the started codec, or null
	 * if any step throws, after releasing the decoder.
	 */
	public synchronized MediaCodec initCodecAndAudioTrack(String mime, int sampleRate, ByteBuffer csd) {
		MediaCodec codec = null;
		if (this.codec != null) {
			this.codec.release();
			this.codec = null;
		}
		if (audioTrack != null) {
			audioTrack.release();
			audioTrack = null;
		}
		try {
			MediaFormat mMediaFormat = MediaFormat.createAudioFormat(mime, sampleRate, 1);

			mMediaFormat.setByteBuffer("csd-0", csd);



			Log.e(TAG, "trace2.");
			// The decoder type is fixed here, whatever mime is passed in.
			this.codec = MediaCodec.createDecoderByType("audio/mp4a-latm");
			Log.e(TAG, "trace3.");
			this.codec.configure(mMediaFormat, null, null, 0);
			Log.e(TAG, "trace4.");
			this.codec.start();
			Log.e(TAG, "trace5.");
			codecInputBuffers = this.codec.getInputBuffers(); 
			Log.e(TAG, "trace6.");
			codecOutputBuffers = this.codec.getOutputBuffers();
			Log.e(TAG, "trace7.");

			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
					sampleRate, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO,
							AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);
			// The track plays at once, so decoded PCM written later is heard as it arrives.
			audioTrack.play();

			codec = this.codec;

		} catch (Exception e) {
			Log.e(TAG, "failed to init codec and audio track.", e);
			if (this.codec != null) {
				this.codec.release();
				this.codec = null;
			}
		}

		return codec;
	}
	/**
	 * Catches every exception so that one bad packet does not propagate into the RTMP event
	 * dispatch.
	 */
	@Override
	public void audioDataReceived(AudioData audioData) {
		try {
			_audioDataReceived(audioData);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public synchronized void _audioDataReceived(AudioData audioData) {
			// stop() is synchronized on the same object, so the codec is never released while a
			// frame is being decoded. Packets arriving after stop() are dropped here.
			if(stopped)
				return;
		/**
        The AUDIODATA message is sent to send audio data to the client.
        c.4 Audio message (8)

          The client sends this message to send audio data to the server. The
          server sends this message to send audio data to the client. The
          message format is:

                +--------+-------+--------------------+ +---------+
          Header:
                | Signal | Audio |Sound Format, rate, | | AudioTag|
                |(0x08)  | Data  | SoundSize, Stereo  | |
        */

		int dataType = audioData.getHeader().getDataType();
        IoBuffer data = audioData.getData();
        int dataLength = Math.min(audioData.getHeader().getSize(), data.remaining());
        // Two bytes are needed: the tag header byte and the AAC packet type read from dst[1].
        if (dataLength < 2) {
        	Log.e(TAG, "audio packet too short: " + dataLength);
        	return;
        }
        byte[] dst = new byte[dataLength];
        data.get(dst);

		// For a header byte of 0xAF the upper four bits give sound format 10.
		int soundFormat = (dst[0]&0xf0)>>>4;

        int samplingRate =(dst[0]&0x0a)>>>2;
        int bitsPerSample = (dst[0]&0x02)>>>1;    //1 对应 16bits, 0 对应 8bits
        int stereophonic  = (dst[0]&0x01);   //1 对应 双声道, 0对应单声道
        int AACPacketType  = dst[1];  //0位AAc序列头, 1位AAC raw  frame data

        if( AACPacketType == 0 ){

			// Fixed rate used for both the decoder format and the AudioTrack.
			int sampleRate = 16000;

			// Bytes 2 and 3 are read below, so at least four bytes are required.
			if (dst.length < 4) {
				Log.e(TAG, "AAC sequence header too short: " + dst.length);
				return;
			}

			// the two bytes after the packet type are the AudioSpecificConfig
			byte[] rawByte = new byte[2];
			rawByte[0] = dst[2];
			rawByte[1] = dst[3];

			ByteBuffer audioSpecificConfig = ByteBuffer.wrap(rawByte);

			initCodecAndAudioTrack("audio/mp4a-latm", sampleRate, audioSpecificConfig);


		} else if (AACPacketType == 1  ){ //aac raw data frame
        	MediaCodec codec = this.codec;
			{
				// Timeout 0 makes this non-blocking. When no input buffer is free, this frame is
				// dropped.
				int inputBufferId = codec.dequeueInputBuffer(0);
				if (inputBufferId >= 0) {
					ByteBuffer dstBuf = codecInputBuffers[inputBufferId];
					dstBuf.clear();
					// Skips the two header bytes and clamps to the buffer's capacity. For example,
					// a 300-byte tag queues 298 bytes.
					int sampleSize = Math.min(dst.length - 2, dstBuf.remaining());
					dstBuf.put(dst, 2, sampleSize);

					// The RTMP timestamp is passed through unchanged as the presentation time.
					codec.queueInputBuffer(inputBufferId, 0, sampleSize,
							audioData.getTimestamp(), 0);

				} else {
					Log.e(TAG, "inputBufferId<0");
				}

				MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
				// Non-blocking, and at most one output buffer is drained per incoming frame.
				int outputBufferId = codec.dequeueOutputBuffer(info, 0);
				if (outputBufferId >= 0) {
					// outputBuffer is ready to be processed or rendered.
					ByteBuffer buf = codecOutputBuffers[outputBufferId];

					final byte[] chunk = new byte[info.size];

					buf.get(chunk);
					buf.clear();
					if (chunk.length > 0) {
						audioTrack.write(chunk, 0, chunk.length);
					}
					// Must follow the copy, because the buffer goes back to the codec here.
					codec.releaseOutputBuffer(outputBufferId, false);
					if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
						Log.d(TAG, "saw output EOS.");
					}
				} else if (outputBufferId == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
					Log.i(TAG, "outputBufferId == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED");
					// Indices returned from now on refer to the new array, so the cached one must
					// be replaced.
					codecOutputBuffers = codec.getOutputBuffers();
				} else if (outputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					Log.i(TAG, "outputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED");
					// Subsequent data will conform to new format.
					MediaFormat format = codec.getOutputFormat();
				}
			}

        }


	}

	@Override
	public synchronized void start(String publishName,  Object[] params) {
		// Cleared before connecting so packets from the new session are handled.
		stopped = false;
		super.start(publishName, params);
	}

	@Override
	public synchronized void stop() {
		// Set first, so any packet waiting on the lock returns at once. Nulling the fields makes a
		// second stop() a no-op.
		stopped = true;

		if(codec != null ) {
			codec.stop();
			codec.release();
			codec = null;
		}
		if(audioTrack != null ) {
			audioTrack.stop();
			audioTrack.release();
			audioTrack = null;
		}
		// Local decoder and track are released before the connection is closed.
		super.stop();
	}
}
