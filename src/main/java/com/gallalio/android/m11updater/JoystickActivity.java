/*
 * Turns two on-screen sticks and four seek bars into eight RC channel values and streams them over
 * the connection that ConnectionActivity provides. Stick moves and bar changes write into the
 * shared channelValues array on the UI thread. Once onConnected fires, a worker thread running
 * run() packs that array into a checksummed frame about every 49 ms, until it is interrupted, the
 * link drops or a send fails. onDestroy stops the worker before sending a stop frame with zero
 * channels, then saves the switch and bar settings that onCreate restores.
 */
package com.gallalio.android.m11updater;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;

public class JoystickActivity extends ConnectionActivity implements SeekBar.OnSeekBarChangeListener, Runnable {
    private RCJoystickView leftJoystick, rightJoystick;
    private SeekBar channel5Bar, channel6Bar, channel7Bar, channel8Bar;
    private TextView leftText, rightText;
    private Switch throttleSwitch, throttleAutoCenterSwitch;
    /**
     * Reverse switches for channels 1–4, found by resource name in onCreate. reverseStates holds
     * their checked flags at the same indices, and each flag negates one stick axis before that
     * axis is mapped to a channel value.
     */
    private Switch reverseSwitches[] = new Switch[4];
    private boolean reverseStates[] = new boolean[reverseSwitches.length];
    /**
     * Channel values as sent, where index 0 is channel 1. The sticks fill indices 0–3 around 1500
     * and the seek bars fill 4–7. The worker thread reads whatever is stored here each time it
     * builds a frame.
     */
    private short channelValues[] = new short[8];
    /**
     * When true, the left stick's vertical axis drives index 1 and the right stick's vertical axis
     * drives index 2, whose readout is labelled as throttle. When false, the two axes are swapped.
     */
    private boolean japanMode = false;
    /**
     * Sender loop started by onConnected; both onConnected and onDestroy interrupt it.
     */
    private Thread workerThread;

    /**
     * Frame size is the header plus 27 bytes: two fixed bytes, sixteen channel bytes, zero padding
     * and a trailing checksum byte.
     */
    private int getPacketLength() {
        return FRAME_HEADER.length + 27;
    }
    /**
     * Index of the last header byte; the frame body starts one past it.
     */
    private int getHeaderEndIndex() {
        return FRAME_HEADER.length - 1;
    }
    /**
     * Same layout as buildControlPacket, but every channel byte stays zero; it is sent once on
     * shutdown.
     */
    private byte[] buildStopPacket() {
        byte b[] = new byte[getPacketLength()];
        Arrays.fill(b, (byte) 0);
        System.arraycopy(FRAME_HEADER, 0, b, 0, FRAME_HEADER.length);
        int i = getHeaderEndIndex() + 1;
        b[i] = (byte) 0xa4;
        b[i+1] = 0x18;
        b[b.length - 1] = UpdateActivity.xorChecksum(b);
        return b;
    }
    /**
     * Layout after the header: two fixed bytes, then channels 0–7 as big-endian 16-bit pairs, then
     * zeros. For example, 1800 = 0x0708 is written as 0x07 followed by 0x08.
     */
    private byte[] buildControlPacket() {
        byte b[] = new byte[getPacketLength()];
        Arrays.fill(b, (byte)0);
        System.arraycopy(FRAME_HEADER, 0, b, 0, FRAME_HEADER.length);
        int i = getHeaderEndIndex() + 1;
        b[i] = (byte) 0xa4;
        b[i+1] = 0x18;
        i += 2;
        for(int j=0;j<channelValues.length;j++) {
            b[i + j*2] = (byte) (channelValues[j] >> 8);
            b[i + 1 + j*2] = (byte) (channelValues[j] & 0xff);
        }
        // The checksum is computed while the last byte is still zero from the fill, and is then
        // stored in that byte.
        b[b.length - 1] = UpdateActivity.xorChecksum(b);
        return b;
    }

    /**
     * Both sticks keep a fixed center. The stick whose readout shows throttle (right in this mode,
     * left otherwise) springs back only if the auto-center switch is on; the other stick always
     * springs back. Both readouts are recomputed because the mode changes which channel each
     * vertical axis feeds.
     */
    private void applyMode(boolean japan) {
        japanMode = japan;
        if(japanMode) {
            leftJoystick.setFixedCenter(true);
            leftJoystick.setAutoReCenterButton(true);
            rightJoystick.setFixedCenter(true);
            rightJoystick.setAutoReCenterButton(throttleAutoCenterSwitch.isChecked());
        }else {
            rightJoystick.setFixedCenter(true);
            rightJoystick.setAutoReCenterButton(true);
            leftJoystick.setFixedCenter(true);
            leftJoystick.setAutoReCenterButton(throttleAutoCenterSwitch.isChecked());
        }
        updateLeftReadout();
        updateRightReadout();
    }

    /**
     * Splits the left stick's polar reading into X and Y and writes each as 1500 + 5·value. For
     * example, angle 90 with strength 60 gives X≈0 → 1500 and Y=60 → 1800, or 1200 if the matching
     * reverse flag is set. X always goes to index 3; Y goes to index 1 or 2 depending on
     * japanMode.
     */
    private void updateLeftReadout() {
        int angle = leftJoystick.getAngle();
        int strength = leftJoystick.getStrength();
        double rad = Math.toRadians(angle);
        double valueOnY = (strength * Math.sin(rad));
        double valueOnX = (strength * Math.cos(rad));

        if(reverseStates[3]) valueOnX *= -1;
        channelValues[3] = (short)(1500 + 5 * valueOnX);

        if(japanMode) {
            if(reverseStates[1]) valueOnY *= -1;
            channelValues[1] = (short)(1500 + 5 * valueOnY);
        }else {
            if(reverseStates[2]) valueOnY *= -1;
            channelValues[2] = (short)(1500 + 5 * valueOnY);
        }

        // The throttle label rescales Y with (Y+100)/2, so Y=60 reads as 80%. Only the text is
        // rescaled, not the channel value.
        if(japanMode)
            leftText.setText(String.format("方向:%4d%%\n升降:%4d%%", (int)valueOnX, (int)valueOnY));
        else
            leftText.setText(String.format("方向:%4d%%\n油门:%4d%%", (int)valueOnX, (int)((valueOnY + 100) / 2)));
    }

    /**
     * Mirror of updateLeftReadout for the right stick. X always feeds index 0, and Y feeds index 2
     * in japanMode and index 1 otherwise; each is negated first if that channel's reverse flag is
     * set.
     */
    private void updateRightReadout() {
        int angle = rightJoystick.getAngle();
        int strength = rightJoystick.getStrength();
        double rad = Math.toRadians(angle);
        double valueOnY = (strength * Math.sin(rad));
        double valueOnX = (strength * Math.cos(rad));

        if(reverseStates[0]) valueOnX *= -1;
        channelValues[0] = (short)(1500 + 5 * valueOnX);

        if(japanMode) {
            if(reverseStates[2]) valueOnY *= -1;
            channelValues[2] = (short)(1500 + 5 * valueOnY);
        }else {
            if(reverseStates[1]) valueOnY *= -1;
            channelValues[1] = (short)(1500 + 5 * valueOnY);
        }

        if(japanMode)
            rightText.setText(String.format("副翼:%4d%%\n油门:%4d%%", (int)valueOnX, (int)((valueOnY + 100) / 2)));
        else
            rightText.setText(String.format("副翼:%4d%%\n升降:%4d%%", (int)valueOnX, (int)valueOnY));
    }

    /**
     * Handles messages posted through postMessage. Code 1 is the one run() posts when a send
     * throws.
     */
    @Override
    protected void onMessage(Message msg) {
        switch (msg.what) {
            case 1:
                Toast.makeText(this, "通讯时出错，请重新连接！", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Interrupts any sender that is still running, so it exits at its next check or sleep, then
     * starts a fresh loop for this connection.
     */
    @Override
    protected void onConnected() {
        if(workerThread != null && workerThread.isAlive()) workerThread.interrupt();
        workerThread = new Thread(this);
        workerThread.start();
    }

    /**
     * Asks for confirmation first. Only the Yes button runs the default back handling; No or
     * dismissing the dialog leaves the screen open.
     */
    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage("是否退出虚拟摇杆？")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        JoystickActivity.super.onBackPressed();
                    }
                }).setNegativeButton(android.R.string.no, null).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_joystick);

        leftJoystick = findViewById(R.id.joystick_left);
        rightJoystick = findViewById(R.id.joystick_right);
        channel5Bar = findViewById(R.id.seekbar_channel5);
        channel6Bar = findViewById(R.id.seekbar_channel6);
        channel7Bar = findViewById(R.id.seekbar_channel7);
        channel8Bar = findViewById(R.id.seekbar_channel8);
        leftText = findViewById(R.id.textViewLeft);
        rightText = findViewById(R.id.textViewRight);
        throttleSwitch = findViewById(R.id.switch_throttle);
        throttleAutoCenterSwitch = findViewById(R.id.switch_throttle_auto_center);

        // One listener serves all four reverse switches, mapping each view id to its reverseStates
        // index and ignoring any other id.
        CompoundButton.OnCheckedChangeListener reverseChangeListener = new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switch (buttonView.getId()) {
                    case R.id.switch_reverse_channel1:
                        reverseStates[0] = isChecked;
                        break;
                    case R.id.switch_reverse_channel2:
                        reverseStates[1] = isChecked;
                        break;
                    case R.id.switch_reverse_channel3:
                        reverseStates[2] = isChecked;
                        break;
                    case R.id.switch_reverse_channel4:
                        reverseStates[3] = isChecked;
                        break;
                    default:
                        break;
                }
            }
        };

        // Looks the switches up by the names switch_reverse_channel1..4, so the array follows
        // channel order. Each of the four ids must exist in the layout, because the result is used
        // without a null check.
        for(int i=1;i<=reverseSwitches.length;i++) {
            String swName = "switch_reverse_channel" + i;
            int id = getResources().getIdentifier(swName, "id", getPackageName());
            reverseSwitches[i-1] = findViewById(id);
            reverseSwitches[i-1].setOnCheckedChangeListener(reverseChangeListener);
        }

        leftJoystick.setOnMoveListener(new RCJoystickView.OnMoveListener() {
            public void onMove(int angle, int strength) {
                updateLeftReadout();
            }
        });
        rightJoystick.setOnMoveListener(new RCJoystickView.OnMoveListener() {
            public void onMove(int angle, int strength) {
                updateRightReadout();
            }
        });

        // Each change of the mode switch re-applies stick centering and re-routes the vertical
        // axes.
        throttleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                applyMode(isChecked);
            }
        });
        // The auto-center switch only changes whether the throttle stick springs back, so the
        // current mode is simply applied again.
        throttleAutoCenterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                applyMode(japanMode);
            }
        });

        channel5Bar.setOnSeekBarChangeListener(this);
        channel6Bar.setOnSeekBarChangeListener(this);
        channel7Bar.setOnSeekBarChangeListener(this);
        channel8Bar.setOnSeekBarChangeListener(this);

        // japanMode is loaded before the switches are set, because setChecked on the auto-center
        // switch can fire its listener, and that listener calls applyMode(japanMode).
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        japanMode = settings.getBoolean("joystick_is_japan", false);
        throttleSwitch.setChecked(japanMode);
        throttleAutoCenterSwitch.setChecked(settings.getBoolean("joystick_throttle_auto_center", false));
        // setChecked fires the shared listener only when the value changes, so reverseStates is
        // assigned directly first; it then holds the saved value either way.
        for(int i=0;i<reverseSwitches.length;i++) {
            reverseStates[i] = settings.getBoolean("joystick_reverses_" + (i+1), false);
            reverseSwitches[i].setChecked(reverseStates[i]);
        }
        channel5Bar.setProgress(settings.getInt("joystick_channel5", 0));
        channel6Bar.setProgress(settings.getInt("joystick_channel6", 0));
        channel7Bar.setProgress(settings.getInt("joystick_channel7", 0));
        channel8Bar.setProgress(settings.getInt("joystick_channel8", 0));
        // A bar already at the saved progress reports no change, so each channel is set here.
        for (SeekBar bar : new SeekBar[]{channel5Bar, channel6Bar, channel7Bar, channel8Bar})
            onProgressChanged(bar, bar.getProgress(), false);

        // Called explicitly because setChecked fires no listener when the saved value equals the
        // switch's current state, which would leave no mode applied.
        applyMode(japanMode);
        // The connection is opened after channelValues has been fully restored, so the sender
        // started by onConnected begins with the saved values.
        connect();
    }

    @Override
    public void onDestroy() {
        if(workerThread != null && workerThread.isAlive()) {
            workerThread.interrupt();
            // Waits for the sender to stop, so no control packet follows the stop packet.
            try {
                workerThread.join();
            } catch (InterruptedException e) {
            }
        }
        // Any failure sending the stop frame is ignored so that teardown continues.
        try {
            sendBytes(buildStopPacket());
        }catch (Exception e) {

        }
        super.onDestroy();
        // Settings are saved after super.onDestroy. They read the views' current state under the
        // same keys that onCreate reads.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("joystick_is_japan",
                throttleSwitch.isChecked());
        editor.putBoolean("joystick_throttle_auto_center",
                throttleAutoCenterSwitch.isChecked());
        for(int i=0;i<reverseSwitches.length;i++)
            editor.putBoolean("joystick_reverses_" + (i+1), reverseSwitches[i].isChecked());
        editor.putInt("joystick_channel5",
                channel5Bar.getProgress());
        editor.putInt("joystick_channel6",
                channel6Bar.getProgress());
        editor.putInt("joystick_channel7",
                channel7Bar.getProgress());
        editor.putInt("joystick_channel8",
                channel8Bar.getProgress());
        editor.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button goes through the same exit confirmation as back.
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps bar progress to channels 5–8 (indices 4–7). Channels 5 and 6 step by 500, so progress
     * 0, 1 and 2 give 1000, 1500 and 2000; channels 7 and 8 step by 10, so progress 50 gives 1500.
     * onCreate also calls this directly to load the restored values.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {
            case R.id.seekbar_channel5:
                channelValues[4] = (short)(progress * 500 + 1000);
                break;
            case R.id.seekbar_channel6:
                channelValues[5] = (short)(progress * 500 + 1000);
                break;
            case R.id.seekbar_channel7:
                channelValues[6] = (short)(progress * 10  + 1000);
                break;
            case R.id.seekbar_channel8:
                channelValues[7] = (short)(progress * 10  + 1000);
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Checks for interruption and the connection, sends the current channels, then sleeps 49 ms.
     * Thread.interrupted clears the flag as it tests it, and an interrupt during the sleep returns
     * at once. A failed send posts message 1 and ends the loop, so sending resumes only after
     * another onConnected.
     */
    public void run() {
        while(!Thread.interrupted()) {
            if(!isConnected()) break;
            try {
                sendBytes(buildControlPacket());
            } catch (Exception e) {
                Message msg = new Message();
                msg.what = 1;
                postMessage(msg);
                return;
            }

            try {
                Thread.sleep(49);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
