/*
 * Reads and writes a hands setting on a connected device, using the frame header and I/O helpers
 * inherited from ConnectionActivity. A save builds a fixed-size frame from the spinner choice and
 * writes it. A read writes a request frame, then reads and checks the reply on the executor and
 * posts the decoded choice back. Each result arrives as a message whose what code picks a toast in
 * onMessage, and a read result also moves the spinner. onCreate hides the read button.
 */
package com.gallalio.android.m11updater;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.IOException;

public class HandOptionsActivity extends ConnectionActivity implements View.OnClickListener {

    private Spinner handSpinner;

    @Override
    protected void onMessage(final Message msg) {
        // Codes: 1 write succeeded, 2 connection failed, 3 write failed on receive, 4 read
        // succeeded with the spinner position in arg1; any other code shows nothing.
        int toastStringId = 0;
        switch (msg.what) {
            case 1:
                toastStringId = R.string.write_succeed;
                break;
            case 2:
                toastStringId = R.string.connection_failed;
                break;
            case 3:
                toastStringId = R.string.write_failed_recv;
                break;
            case 4:
                toastStringId = R.string.read_succeed;
                break;
        }
        if (toastStringId != 0) {
            if (toastStringId == R.string.read_succeed) {
                Toast.makeText(HandOptionsActivity.this, toastStringId, Toast.LENGTH_SHORT).show();
                // arg1 is a position from 0 to 4 decoded from the reply, where 0 means the byte
                // pair matched none of the four known pairs.
                handSpinner.setSelection(msg.arg1);
            } else Toast.makeText(HandOptionsActivity.this, toastStringId,
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onConnected() {

    }

    @Override
    public void onClick(final View view) {
        // Toast text used when not connected; a save with no choice replaces it with a prompt.
        int errorStringId = R.string.connection_failed;
        Message msg;

        if (isConnected()) {
            switch (view.getId()) {
                case R.id.buttonSave: {
                    final int handPosition = handSpinner.getSelectedItemPosition();
                    // Position 0 is not a valid choice; the break below leaves the switch and
                    // reaches the final toast with the select prompt.
                    if (handPosition != 0) {
                        // Frame: header, 0xA9, 2, two data bytes, checksum
                        final byte[] packet = new byte[FRAME_HEADER.length + 5];
                        System.arraycopy(FRAME_HEADER, 0, packet, 0, FRAME_HEADER.length);
                        packet[FRAME_HEADER.length] = (byte) 0xA9;
                        packet[FRAME_HEADER.length + 1] = 2;
                        // Positions map to byte pairs: 1 to (1,0), 2 to (0,1), 3 to (0,0), 4 to
                        // (1,1); the read path decodes these same pairs back into positions.
                        packet[FRAME_HEADER.length + 2] = (byte) ((handPosition == 2 || handPosition == 3) ? 0 : 1);
                        packet[FRAME_HEADER.length + 3] = (byte) ((handPosition == 1 || handPosition == 3) ? 0 : 1);
                        // Filled last, once every other byte is in place, because the checksum is
                        // computed from the packet.
                        packet[packet.length - 1] = UpdateActivity.xorChecksum(packet);

                        try {
                            // Success is posted only when every byte is written; a short write
                            // posts nothing and just returns.
                            if (sendBytes(packet) == packet.length) {
                                // The button is disabled for one second to stop repeated sends;
                                // the Handler is created on the UI thread that runs onClick.
                                view.setEnabled(false);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        view.setEnabled(true);
                                    }
                                }, 1000);
                                msg = new Message();
                                msg.what = 1;
                                postMessage(msg);
                            }
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            // An IOException drops through to post code 2 below.
                            msg = new Message();
                        }
                    } else {
                        errorStringId = R.string.hand_select_prompt;
                        break;
                    }
                    msg.what = 2;
                    postMessage(msg);
                    return;
                }
                case R.id.buttonRead: {
                    final byte[] packet = new byte[FRAME_HEADER.length + 5];
                    System.arraycopy(FRAME_HEADER, 0, packet, 0, FRAME_HEADER.length);
                    packet[FRAME_HEADER.length] = (byte) 0xA9;
                    packet[FRAME_HEADER.length + 1] = 2;
                    packet[FRAME_HEADER.length + 2] = 82;
                    packet[FRAME_HEADER.length + 3] = 82;
                    packet[packet.length - 1] = UpdateActivity.xorChecksum(packet);

                    try {
                        if (sendBytes(packet) == packet.length) {
                            view.setEnabled(false);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    view.setEnabled(true);
                                }
                            }, 1000);

                            // The reply is read on the executor, away from the UI thread; results
                            // reach onMessage through postMessage.
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {

                                    try {
                                        final byte[] reply = new byte[FRAME_HEADER.length + 5];
                                        final int numRead = receiveBytes(reply);

                                        // The reply must fill the whole buffer, start with
                                        // FRAME_HEADER, match its checksum and carry 0xA9, 2; if
                                        // any check fails nothing is posted and no toast appears.
                                        if (numRead == reply.length && bytesEqual(FRAME_HEADER, FRAME_HEADER.length, reply, FRAME_HEADER.length)) {
                                            if (reply[reply.length - 1] == UpdateActivity.xorChecksum(reply)) {
                                                if (reply[FRAME_HEADER.length] == (byte) 0xA9
                                                        && reply[FRAME_HEADER.length + 1] == 2) {
                                                    final int hands;
                                                    final byte b0 = reply[FRAME_HEADER.length + 2];
                                                    final byte b1 = reply[FRAME_HEADER.length + 3];
                                                    if (b0 == 1 && b1 == 0) {
                                                        hands = 1;
                                                    } else if (b0 == 0 && b1 == 1) {
                                                        hands = 2;
                                                    } else if (b0 == 0 && b1 == 0) {
                                                        hands = 3;
                                                    } else if (b0 == 1 && b1 == 1) {
                                                        hands = 4;
                                                    } else hands = 0;

                                                    final Message msg = new Message();
                                                    msg.what = 4;
                                                    msg.arg1 = hands;
                                                    postMessage(msg);
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        // Any exception while reading or decoding is reported as a
                                        // connection failure.
                                        e.printStackTrace();
                                        Message msg = new Message();
                                        msg.what = 2;
                                        postMessage(msg);
                                    }
                                }
                            });
                        }
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        msg = new Message();
                    }
                    msg.what = 2;
                    postMessage(msg);
                    return;
                }
                default:
                    return;
            }
        }
        // Reached when not connected, or when a save had no choice selected.
        Toast.makeText(this, errorStringId, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hand_options);
        handSpinner = findViewById(R.id.spinnerHands);
        findViewById(R.id.buttonSave).setOnClickListener(this);
        findViewById(R.id.buttonRead).setOnClickListener(this);
        findViewById(R.id.buttonRead).setVisibility(View.GONE);
        // Called last, so handSpinner is assigned before any message from the connection can be
        // handled.
        connect();
    }
}
