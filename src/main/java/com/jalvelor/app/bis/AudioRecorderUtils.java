/*
 * Records mono 16-bit PCM at 44100 Hz and hands each buffer to Ucmm.getInstance().AudioDataRead
 * from a background thread. startAudioRecord returns null unless RECORD_AUDIO is granted and
 * isOwnAudio finds that every active recording configuration matches this format and the
 * UNPROCESSED source. It then stops any earlier thread, builds a new AudioRecord, prefers a
 * wireless USB input and starts the read loop. stopRecording only clears isRecording and
 * interrupts; the loop thread releases its own recorder through releaseRecorder. One shared
 * instance holds audioRecord, recordingThread and the volatile flag.
 */
package com.jalvelor.app.bis;

import static android.content.Context.AUDIO_SERVICE;
import static com.jalvelor.app.bis.Tools.loge;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.List;

public class AudioRecorderUtils {
    /**
     * Holder class: the instance is built the first time getInstance runs, and JVM class
     * initialisation makes that creation happen once even with concurrent callers.
     */
    private static class AudioRecorderUtilsManager {
        public static final AudioRecorderUtils instance = new AudioRecorderUtils();
    }
    public static AudioRecorderUtils getInstance() {
        return AudioRecorderUtilsManager.instance;
    }
    /**
     * sampleRate, audioFormat and AudioSourceStyle both build the recorder and drive isOwnAudio's
     * comparison, so changing one also changes which configurations pass.
     */
    private final int sampleRate = 44100;
    private final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private final int AudioSourceStyle = MediaRecorder.AudioSource.UNPROCESSED;
    private AudioRecord audioRecord;
    private Thread recordingThread;
    /**
     * Volatile so the recording thread sees the write from stopRecording without locking.
     */
    private volatile boolean isRecording = false;

    /**
     * Returns the first input that is a source, is of USB type and has a product name containing
     * "Wireless". With no such device it returns null, and startAudioRecord then leaves the
     * recorder on default routing.
     */
    public AudioDeviceInfo getAvailableMicrophones(Context context){
        AudioManager audioManager = (AudioManager)context.getSystemService(AUDIO_SERVICE);
        // 获取所有可用的音频输入设备列表
        AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
        for (AudioDeviceInfo device : devices) {
            if (device.isSource()) {
                if (device.getType() == AudioDeviceInfo.TYPE_USB_DEVICE) {
                    if (device.getProductName().toString().contains("Wireless")) {
                        // 找到无线USB麦克风设备
                        return device;
                    }
                }
            }
        }
        return null;
    }
    // 检查配置是否处于活跃状态
    private boolean isConfigurationActive(AudioRecordingConfiguration config) {
        // A configuration counts as active when it has a device and its client is not silenced.
        // Below Android 10 the silenced check is skipped, so only the device test counts. The
        // result is only written to the log.
        boolean mutedBySystem  = false ;
        boolean hasOpenDevice = false ;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {//安卓10之前为false
            mutedBySystem = config.isClientSilenced() ;
        }
        if (config.getAudioDevice()!=null){
            hasOpenDevice = true ;
        }
        return !mutedBySystem && hasOpenDevice;
    }
    /**
     * Starts true, and any configuration that differs turns it false. Example: one configuration
     * at 48000 Hz, or in stereo, or using a source other than UNPROCESSED gives false. An empty
     * list gives true.
     */
    public boolean isOwnAudio(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(AUDIO_SERVICE);
        List<AudioRecordingConfiguration> configs = audioManager.getActiveRecordingConfigurations();
        boolean isOwnAudio = true;
        for (AudioRecordingConfiguration config : configs) {
            AudioFormat clientFormat = config.getClientFormat();
            int clientAudioSessionId = config.getClientAudioSessionId();
            int sampleRate2 = clientFormat.getSampleRate();
            int channelCount = clientFormat.getChannelCount();
            int audioSourceStyle = config.getClientAudioSource();
            loge("---getClientAudioSessionId()==" + clientAudioSessionId
                    + "---configs.size() =="+ configs.size()
                    + "--isConfigurationActive=" + isConfigurationActive(config));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                loge("getSampleRate()="+ sampleRate2
                        + "---getChannelCount()=="+ clientFormat.getChannelCount()
                        + "---getClientAudioSource =="+ config.getClientAudioSource()
                        + "--isConfigurationActive="+ isConfigurationActive(config)
                        +"--getFrameSizeInBytes="+clientFormat.getFrameSizeInBytes());
                // A 2-byte frame is one channel times a 16-bit sample.
                if (sampleRate2 != sampleRate || channelCount != 1 || audioSourceStyle != AudioSourceStyle
                        || clientFormat.getFrameSizeInBytes() != 2) { //判断每次读取的采样大小为16bit
                    isOwnAudio = false;
                }
            } else {
                if (sampleRate2 != sampleRate || channelCount != 1 || audioSourceStyle != AudioSourceStyle) {
                    isOwnAudio = false;
                }
            }
        }
        return isOwnAudio;
    }

    public AudioRecord startAudioRecord(Context context) {

        // Both early returns leave any running recording untouched.
        if (!(ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)) {
            return null;
        }
        if (!isOwnAudio(context)) {
            return null;
        }
        // Stops the old loop first. Because audioRecord is replaced next, that old thread's
        // releaseRecorder sees a mismatch and releases only its own recorder.
        stopRecording();
        int bufferSize = AudioRecord.getMinBufferSize(sampleRate,
                AudioFormat.CHANNEL_IN_MONO, audioFormat)  ;//缓冲存储字节数
        audioRecord = new AudioRecord(
                AudioSourceStyle,
                sampleRate,
                AudioFormat.CHANNEL_IN_MONO, audioFormat,
                bufferSize);
        AudioDeviceInfo deviceInfoAudio = getAvailableMicrophones(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && deviceInfoAudio != null) {
            //通过将preferredDevice设置为非空AudioDeviceInfo实例，您可以将路由限制为特定输入设备。
            audioRecord.setPreferredDevice(deviceInfoAudio);
        }
        loge(" 录音开始! ---AudioSessionId=");
        isRecording = true ;
        // Local copy so the lambda keeps reading this recorder even after audioRecord is
        // reassigned or cleared.
        final AudioRecord recorder = audioRecord;
        recordingThread = new Thread(() -> {
            // 4096 shorts are 8192 bytes, about 93 ms of audio at 44100 Hz (4096 / 44100). The
            // same array is passed on every read and is overwritten by the next one.
            short data[] = new short[4096] ;
            //循环读取 audioData
            recorder.startRecording();
            while (true) {
                // Thread.interrupted also clears the flag. An interrupt that arrives during the
                // sleep below is caught there instead.
                if(Thread.interrupted()){//判断线程是否已经关闭,如果关闭,结束线程
                    break;
                }
                if(!isRecording){
                    break;
                }
                //及时获取到录音数据
                int read = recorder.read(data, 0,data.length) ;
                // read returns the number of samples read, but the whole array is passed on.
                // Entries past that count may hold zeros or data from an earlier read.
                if (read > 0) {
                    Ucmm.getInstance().AudioDataRead(data);
                }

                try {
                    Thread.sleep(70);
                } catch (InterruptedException e) {
                    break;
                }
            }
            //循环结束后释放录音资源
            releaseRecorder(recorder);
        });
        recordingThread.start();
        return audioRecord;
    }

    public AudioRecord getAudioRecord() {
        return audioRecord;
    }

    /**
     * Returns without waiting for the thread. The recorder is stopped and released later by the
     * loop thread, not here.
     */
    public void stopRecording() {
        isRecording = false;
        if (recordingThread != null) {
            Tools.log(" stopAudioRecord============");
            recordingThread.interrupt();
            recordingThread = null;
        }
    }
    /**
     * Stops and releases the current recorder and clears the field. It does nothing when the field
     * is already null.
     */
    public void releaseResources() {
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
    }

    /**
     * Synchronized so two exiting threads cannot release at the same time. If the finishing
     * recorder is still audioRecord, the field is released and cleared. Otherwise a newer start
     * has replaced it, and only this recorder is stopped and released, provided it reached
     * STATE_INITIALIZED.
     */
    private synchronized void releaseRecorder(AudioRecord recorder) {
        if (audioRecord == recorder) {
            releaseResources();
        } else if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
            recorder.stop();
            recorder.release();
        }
    }
}
