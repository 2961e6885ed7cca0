package rtmp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.io.utils.ObjectMap;
import org.red5.server.api.event.IEvent;
import org.red5.server.api.event.IEventDispatcher;
import org.red5.server.messaging.IMessage;
import org.red5.client.net.rtmp.INetStreamEventHandler;
import org.red5.client.net.rtmp.RTMPClient;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.event.Notify;
import org.red5.server.net.rtmp.event.VideoData;
import org.red5.server.api.service.IPendingServiceCall;
import org.red5.server.api.service.IPendingServiceCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plays one stream: connect, then createStream, then play, each step started from the previous
 * result.
 */
public class RTMPPlayClient implements INetStreamEventHandler, IPendingServiceCallback, IEventDispatcher {

	/**
	* State machine
	*/
	/** Stream stopped. */
	public static final int STOPPED = 0;
	/** Stream connecting. */
	public static final int CONNECTING = 1;
	/** Stream stream creating. */
	public static final int STREAM_CREATING = 2;
	/** Stream playing. */
	public static final int PLAYING = 3;
	/** Stream player ready. */
	public static final int PLAYED = 4;

	private static Logger log = LoggerFactory.getLogger(RTMPPlayClient.class);

	private RTMPClient rtmpClient;
	private int streamId;
	private String host;
	private int port;
	private String app;
	private String streamName;
	private int state;

	private List<IMessage> frameBuffer = new ArrayList<IMessage>();

	public RTMPPlayClient() {
	}

	public int getState() {
		return state;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setApp(String app) {
		this.app = app;
	}


	/**
	 * Connect to the RTMP host and play the given stream.
	 */
	public synchronized void start(String publishName, Object[] params) {
		// A fresh RTMPClient is created on every start.
		state = CONNECTING;
		streamName = publishName;

		rtmpClient = new RTMPClient();

		@SuppressWarnings("unchecked")
		Map<String, Object> defParams = rtmpClient.makeDefaultConnectionParams(host, port, app);

		// Registered before connect so that stream media is routed to dispatchEvent.
		rtmpClient.setStreamEventDispatcher(this);

		rtmpClient.connect(host, port, defParams, this, params);
	}

	/**
	 * Disconnect from the RTMP host.
	 *
	 */
	public synchronized void stop() {
		// Disconnects in every state but STOPPED, also while connecting, so that a late connect
		// result finds no connection. This relies on the state constants being ordered.
		if (state >= CONNECTING) {
			rtmpClient.disconnect();
		}

		state = STOPPED;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void onStreamEvent(Notify notify) {
		log.debug("onStreamEvent: {}", notify);
		// Expects the first argument to be an ObjectMap holding "code". Any other shape throws
		// here.
		String code = (String) ((ObjectMap<?, ?>) notify.getCall().getArguments()[0]).get("code");

		log.debug("<:{}", code);

	}

	/** {@inheritDoc} */
	@Override
	public synchronized void resultReceived(IPendingServiceCall call) {

		log.debug("resultReceived:> {}", call.getServiceMethodName());

        if ("connect".equals(call.getServiceMethodName())) {
        	state = STREAM_CREATING;

    		rtmpClient.createStream(this);

        } else if ("createStream".equals(call.getServiceMethodName())) {
        	state = PLAYING;

			Object result = call.getResult();
        	// Play is issued only when the server returns a numeric stream id (an AMF0 number, which
        	// arrives as a Double). Any other result disconnects and the state returns to STOPPED.
        	if (result instanceof Number) {
        		Number streamIdNumber = (Number) result;
        		streamId = streamIdNumber.intValue();

            	rtmpClient.play(streamId, streamName, 0, 0);

        	} else {
        		rtmpClient.disconnect();

        		state = STOPPED;
        	}
		}

	}


	/** {@inheritDoc} */
	@Override
	public void dispatchEvent(IEvent event) {
        // Event types other than audio and video are ignored.
        if (event instanceof AudioData) {
        	audioDataReceived((AudioData) event);
        } else if(event instanceof VideoData) {
        	videoDataReceived((VideoData) event);
        }
	}



	/**
	 * Base behaviour only prints the header fields; subclasses override this to decode.
	 */
	public void audioDataReceived(AudioData audioData) {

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
        // Never reads past the declared size or the bytes actually present.
        int dataLength = Math.min(audioData.getHeader().getSize(), data.remaining());
        if (dataLength < 1) {
        	log.debug("empty audio packet");
        	return;
        }
        byte[] dst = new byte[dataLength];
        data.get(dst);

		int soundFormat = (dst[0]&0xf0)>>>4;

        // For a header byte of 0xAF this gives format 10, rate index 3, 16-bit and stereo.
        int samplingRate =(dst[0]&0x0c)>>>2;  //0,1,2,3 对应 5.5,11,22,44
        int bitsPerSample = (dst[0]&0x02)>>>1;    //1 对应 16bits, 0 对应 8bits
        int stereophonic  = (dst[0]&0x01);   //1 对应 双声道, 0对应单声道
        System.out.println("RTMPPlayClient.audioDataReceived " + audioData.toString() );
        System.out.println("codec is  " + soundFormat);
        System.out.println("samplingRate is  " + samplingRate);
        System.out.println("bitsPerSample is  " + bitsPerSample);
        System.out.println("stereophonic is  " + stereophonic);
	}

	public void videoDataReceived(VideoData videoData) {
        System.out.println("RTMPPlayClient.videoDataReceived");
	}

}
