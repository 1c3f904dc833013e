/*
 * Native side of kr.bratato.media.VideoDecoder: FFmpeg (libavcodec, libswscale) decodes a
 * MediaFrame's video, one decoder per channel, into an AVFrame's int array as 0xFFRRGGBB pixels.
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>

#include <libavcodec/avcodec.h>
#include <libavutil/frame.h>
#include <libswscale/swscale.h>

#define MAX_CHANNELS 32

typedef struct {
	AVCodecContext *context;
	enum AVCodecID codecId;
	struct SwsContext *scaler;
} Channel;

static Channel channels[MAX_CHANNELS];
static AVPacket *packet;
static AVFrame *picture;
/* decodeFrame and dealloc may run on different threads */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* as CodecInfo.makeFourCC: the first character in the lowest byte */
static int fourCC(const char *s)
{
	return (s[3] << 24) | (s[2] << 16) | (s[1] << 8) | s[0];
}

static void freeChannel(Channel *channel)
{
	avcodec_free_context(&channel->context);
	sws_freeContext(channel->scaler);
	channel->scaler = NULL;
	channel->codecId = AV_CODEC_ID_NONE;
}

static void freeAll(void)
{
	for (int i = 0; i < MAX_CHANNELS; i++) {
		freeChannel(&channels[i]);
	}
	av_packet_free(&packet);
	av_frame_free(&picture);
}

static AVCodecContext *channelContext(Channel *channel, enum AVCodecID codecId)
{
	if (channel->context != NULL && channel->codecId == codecId) {
		return channel->context;
	}
	freeChannel(channel);

	const AVCodec *codec = avcodec_find_decoder(codecId);
	if (codec == NULL) {
		return NULL;
	}
	AVCodecContext *context = avcodec_alloc_context3(codec);
	if (context == NULL) {
		return NULL;
	}
	/* a picture for every frame handed in, with no frame-threading delay */
	context->thread_count = 1;
	context->flags |= AV_CODEC_FLAG_LOW_DELAY;
	if (avcodec_open2(context, codec, NULL) < 0) {
		avcodec_free_context(&context);
		return NULL;
	}
	channel->context = context;
	channel->codecId = codecId;
	return context;
}

JNIEXPORT jint JNICALL Java_kr_bratato_media_VideoDecoder_initDecoder(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&lock);
	int result = 0;
	if (packet == NULL) {
		packet = av_packet_alloc();
	}
	if (picture == NULL) {
		picture = av_frame_alloc();
	}
	if (packet == NULL || picture == NULL) {
		freeAll();
		result = -1;
	}
	pthread_mutex_unlock(&lock);
	return result;
}

JNIEXPORT void JNICALL Java_kr_bratato_media_VideoDecoder_dealloc(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&lock);
	freeAll();
	pthread_mutex_unlock(&lock);
}

static jint callInt(JNIEnv *env, jobject object, const char *name, const char *signature)
{
	jclass cls = (*env)->GetObjectClass(env, object);
	jmethodID method = (*env)->GetMethodID(env, cls, name, signature);
	(*env)->DeleteLocalRef(env, cls);
	return (*env)->CallIntMethod(env, object, method);
}

/* copies the decoded picture into the output frame's pixels; 0 on success, -1 on error */
static int writePicture(JNIEnv *env, Channel *channel, jobject outputFrame)
{
	int width = picture->width;
	int height = picture->height;

	channel->scaler = sws_getCachedContext(channel->scaler, width, height, picture->format,
			width, height, AV_PIX_FMT_RGB32, SWS_POINT, NULL, NULL, NULL);
	if (channel->scaler == NULL) {
		return -1;
	}

	jclass cls = (*env)->GetObjectClass(env, outputFrame);
	jmethodID setSize = (*env)->GetMethodID(env, cls, "setWidthAndHeight", "(II)I");
	jmethodID data = (*env)->GetMethodID(env, cls, "data", "()[I");
	(*env)->DeleteLocalRef(env, cls);

	/* the array may be replaced by a larger one, so it is taken after the size is set */
	if ((*env)->CallIntMethod(env, outputFrame, setSize, width, height) == 0) {
		return -1;
	}
	jintArray pixels = (jintArray) (*env)->CallObjectMethod(env, outputFrame, data);
	if (pixels == NULL || (*env)->GetArrayLength(env, pixels) < width * height) {
		return -1;
	}

	jint *out = (*env)->GetPrimitiveArrayCritical(env, pixels, NULL);
	if (out == NULL) {
		return -1;
	}
	uint8_t *planes[4] = { (uint8_t *) out, NULL, NULL, NULL };
	int strides[4] = { width * 4, 0, 0, 0 };
	sws_scale(channel->scaler, (const uint8_t * const *) picture->data, picture->linesize, 0, height,
			planes, strides);
	(*env)->ReleasePrimitiveArrayCritical(env, pixels, out, 0);
	(*env)->DeleteLocalRef(env, pixels);
	return 0;
}

JNIEXPORT jint JNICALL Java_kr_bratato_media_VideoDecoder_decodeFrame(JNIEnv *env, jobject thiz,
		jobject mediaFrame, jobject outputFrame, jint originalWidth, jint originalHeight)
{
	jint channelIndex = callInt(env, mediaFrame, "firstChannel", "()I");
	jint codec = callInt(env, mediaFrame, "getCodec", "()I");
	jint offset = callInt(env, mediaFrame, "dataOffset", "()I");
	jclass frameClass = (*env)->GetObjectClass(env, mediaFrame);
	jlong size = (*env)->CallLongMethod(env, mediaFrame,
			(*env)->GetMethodID(env, frameClass, "realMediaDataSize", "()J"));
	jbyteArray data = (jbyteArray) (*env)->CallObjectMethod(env, mediaFrame,
			(*env)->GetMethodID(env, frameClass, "data", "()[B"));
	(*env)->DeleteLocalRef(env, frameClass);

	if (channelIndex < 0 || channelIndex >= MAX_CHANNELS || data == NULL || size <= 0
			|| offset < 0 || offset + size > (*env)->GetArrayLength(env, data)) {
		return -1;
	}

	pthread_mutex_lock(&lock);
	int result = -1;
	Channel *channel = &channels[channelIndex];
	AVCodecContext *context = NULL;
	if (packet != NULL && picture != NULL) {
		context = channelContext(channel, codec == fourCC("mjpg") ? AV_CODEC_ID_MJPEG : AV_CODEC_ID_H264);
	}
	/* the packet is copied, because the caller reuses its buffer right after this call */
	if (context != NULL && av_new_packet(packet, (int) size) == 0) {
		(*env)->GetByteArrayRegion(env, data, offset, (jsize) size, (jbyte *) packet->data);
		int sent = avcodec_send_packet(context, packet);
		av_packet_unref(packet);
		if (sent >= 0 || sent == AVERROR(EAGAIN)) {
			result = 1;
			/* the newest picture that this packet completes is the one shown */
			int received;
			while ((received = avcodec_receive_frame(context, picture)) == 0) {
				result = writePicture(env, channel, outputFrame);
				av_frame_unref(picture);
				if (result != 0) {
					break;
				}
			}
			if (received < 0 && received != AVERROR(EAGAIN) && received != AVERROR_EOF) {
				result = -1;
			}
		}
	}
	pthread_mutex_unlock(&lock);
	(*env)->DeleteLocalRef(env, data);
	return result;
}
