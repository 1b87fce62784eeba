/*
 * Lets the user view and edit per-channel settings for twelve ChannelView widgets, read them from
 * a connected device, write them back, and keep them as JSON files. Device traffic uses one frame
 * layout: FRAME_HEADER, a model byte, a length byte, six bytes per channel and a trailing XOR
 * checksum. buildParamsBytes produces that frame and applyParamsBytes consumes it, sharing the
 * offsets from headerEndIndex. readParams and writeParams run on the inherited executor and report
 * back through postMessage with codes 0 to 4, which onMessage turns into toasts and menu state.
 * The channels array, model and menu are shared by all of these; onCreate must fill channels
 * before connect() triggers the first read.
 */
package com.gallalio.android.m11updater;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;

import java.io.File;
import java.io.InputStream;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParamsActivity extends ConnectionActivity implements ObservableScrollViewCallbacks {
    /**
     * Filled in onCreate from views channel1..channel12. A channel's array index is its number
     * minus one, and is also its slot in the frame and its "index" in JSON.
     */
    private final ChannelView[] channels = new ChannelView[12];
    private Menu menu;
    /**
     * Frame taken from the saved instance state in onCreate, held until onResume applies it, then
     * cleared so it is applied once.
     */
    private byte[] savedParams;
    /**
     * Chooses the asset and storage subfolder, the model byte sent to the device and how many
     * channels are shown. Starts as T12 and is replaced by readParams or by a restored frame.
     */
    private ChannelView.Model model = ChannelView.Model.T12;

    /**
     * Maps the model byte of a device frame to a Model. Any byte not listed, including the one
     * marked T12, yields T12.
     */
    private ChannelView.Model parseModel(byte modelByte) {
        switch(modelByte) {
            case (byte)(-62):
                return ChannelView.Model.T10;
            case (byte)(-46):
                return ChannelView.Model.SG;
            case (byte)(-93)://T12
            default:
                return ChannelView.Model.T12;
        }
    }

    /**
     * Returns false on any exception, whether the file cannot be read or the JSON is malformed.
     * Channels updated before a failing entry keep their new values.
     */
    private boolean loadConfigFile(File file) {
        try {
            String data = FileUtils.readFileToString(file, Charsets.toCharset("UTF-8"));
            if(applyConfigJson(data)) return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Expects a JSON array of objects with index, mapping, min, mid, max, reverse and ooc. A
     * missing key or a non-object element throws JSONException to the caller. Entries are applied
     * in array order, so a later duplicate index overwrites an earlier one.
     */
    private boolean applyConfigJson(String data) throws JSONException {
        JSONArray jsonArray = new JSONArray(data);
        for (int i  = 0; i < jsonArray.length(); i ++) {
            JSONObject j = (JSONObject)jsonArray.get(i);

            int chIdx = j.getInt("index");
            // Entries whose index falls outside 0..11 are skipped silently rather than rejected.
            if(chIdx < 0 || chIdx >= channels.length) {
            } else {
                int mapping = j.getInt("mapping");
                ChannelView channel = channels[chIdx];
                // Mapping is narrowed to a byte. toJsonConfig writes it as 0..255, so 200 comes
                // back as (byte)200, the same bit pattern getMapping returned.
                channel.setMapping((byte)mapping);
                channel.setMin (j.getInt("min"));
                channel.setMid (j.getInt("mid"));
                channel.setMax (j.getInt("max"));
                channel.setReverse(j.getBoolean("reverse"));
                channel.setOOC(j.getInt("ooc"));
            }
        }

        return true;
    }

    /**
     * Same rules as applyConfigJson. loadDefaultConfig uses it for JSON read from the app's
     * assets.
     */
    private boolean parseConfigJson(String data) throws JSONException {
        JSONArray jsonArray = new JSONArray(data);
        for (int i  = 0; i < jsonArray.length(); i ++) {
            JSONObject j = (JSONObject)jsonArray.get(i);

            int chIdx = j.getInt("index");
            if(chIdx < 0 || chIdx >= channels.length) {
            } else {
                int mapping = j.getInt("mapping");
                ChannelView channel = channels[chIdx];
                channel.setMapping((byte)mapping);
                channel.setMin (j.getInt("min"));
                channel.setMid (j.getInt("mid"));
                channel.setMax (j.getInt("max"));
                channel.setReverse(j.getBoolean("reverse"));
                channel.setOOC(j.getInt("ooc"));
            }
        }

        return true;
    }

    /**
     * T12 maps to an empty suffix, so its configs live directly in the base folder. The other
     * models use a subfolder, such as "/10" for T10.
     */
    private static String modelSuffix(ChannelView.Model m) {
        switch(m) {
            case T10:
                return "/10";
            case SG:
                return "/SG";
            case T12:
            default:
                return "";
        }
    }

    /**
     * Builds the asset path as params folder + model suffix + '/' + name. For T10 and "a.json"
     * that is "<params_folder>/10/a.json". The try-with-resources closes the stream on every path.
     * Any failure returns false.
     */
    private boolean loadDefaultConfig(String name) {
        try (InputStream in = getAssets().open(getString(R.string.params_folder) +
                            modelSuffix(model) + '/' + name)) {
            String data = IOUtils.toString(in, Charsets.toCharset("UTF-8"));
            if(parseConfigJson(data)) return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Loads a device frame into the channels after validating it. Returns false, with a
     * checksum-error toast, on a length mismatch, a length byte other than 72 (12 × 6) or a
     * checksum mismatch. On success it also sets each channel's model and hides the channels above
     * the model's limit.
     */
    private boolean applyParamsBytes(byte[] p) {
        int plen = paramsLength(), headerEnd = headerEndIndex();

        // The length check comes first, so the indexed reads after it cannot go out of bounds. The
        // length byte 72 fits in a signed byte, so the comparison is exact.
        if(p.length != plen || p[headerEnd + 2] != channels.length * 6 || p[p.length - 1] != UpdateActivity.xorChecksum(p)) {
            Toast.makeText(ParamsActivity.this, R.string.data_checksum_error, Toast.LENGTH_SHORT).show();
            return false;
        }

        int idx = 0;
        for (ChannelView c : channels) {
            c.setModel(model);
            // Each channel takes 6 consecutive bytes: mapping, min, mid, max, reverse flag and
            // ooc. Channel 2, for example, starts at headerEnd + 3 + 12.
            c.setMapping(p[headerEnd + 3 + idx * 6]);
            // Masking turns the signed byte back into 0..255. A stored 0xC8 reads as 200, not -56.
            c.setMin (p[headerEnd + 4 + idx * 6] & 0xFF);
            c.setMid (p[headerEnd + 5 + idx * 6] & 0xFF);
            c.setMax (p[headerEnd + 6 + idx * 6] & 0xFF);
            // The reverse flag is inverted on the wire: 0 means reversed, and any other value
            // means normal. buildParamsBytes writes the matching 0 or 1.
            c.setReverse(p[headerEnd + 7 + idx * 6] == 0);
            c.setOOC(p[headerEnd + 8 + idx * 6] & 0xFF);
            c.setVisibility(View.VISIBLE);

            // A negative limit means every channel stays visible. For T10 the limit is 10, so
            // channels at index 10 and 11 are hidden. Each channel is first set VISIBLE, so a
            // model change after an earlier read shows them again.
            final int ch = visibleChannelLimit(model);
            if(ch >= 0 && idx >= ch) {
                c.setVisibility(View.GONE);
            }
            ++ idx;
        }

        // 重设change标志位
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Clearing the flags after the setters above have run lets hasChangedChannel
                // report only edits the user makes later.
                for (ChannelView c : channels) c.setChanged(false);
            }
        }, 1000);

        return true;
    }

    /**
     * Returns the per-model folder under external storage, for example ".../FUAV/Assistant/10" for
     * T10, creating it first if it does not exist.
     */
    private static String configDir(ChannelView.Model m) {
        final String mainFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/FUAV/Assistant";
        final String configFolder = mainFolder + modelSuffix(m);
        final File folder = new File(configFolder);
        if(!folder.exists()) folder.mkdirs();
        return configFolder;
    }

    /**
     * Gives the model byte that buildParamsBytes puts in outgoing frames and that onCreate matches
     * against when restoring saved state.
     */
    private static byte modelCode(ChannelView.Model m) {
        switch(m) {
            case T12:
                return (byte)(-93);
            case T10:
                return (byte)(-61);
            case SG:
                return (byte)(-45);
        }

        // Java requires a return after an enum switch that has no default. It falls back to the
        // T12 code.
        return (byte)(-93);
    }

    /**
     * Returns how many leading channels a model uses, or -1 for all twelve. buildParamsBytes and
     * applyParamsBytes both rely on it.
     */
    private static int visibleChannelLimit(ChannelView.Model m) {
        switch(m) {
            case T12:
                return -1;
            case T10:
                return 10;
            case SG:
                return -1;
        }

        return -1;
    }

    private void disableReadItem() {
        // The menu is null until onCreateOptionsMenu runs, so early calls do nothing. The same
        // guard appears in the three helpers below.
        if(menu == null) return;
        menu.findItem(R.id.item_read).setEnabled(false);
    }

    private void disableWriteItem() {
        if(menu == null) return;
        menu.findItem(R.id.item_write).setEnabled(false);
    }

    private void enableReadItem() {
        if(menu == null) return;
        menu.findItem(R.id.item_read).setEnabled(true);
    }

    private void enableWriteItem() {
        if(menu == null) return;
        menu.findItem(R.id.item_write).setEnabled(true);
    }

    /**
     * Asks for a file name and saves the current channels as JSON in the model's config folder.
     * The result is shown as a toast.
     */
    private void showSaveConfigDialog() {
        final View inputView = LayoutInflater.from(this).inflate(R.layout.dialog_input, null);
        final EditText input = inputView.findViewById(R.id.input);

        new AlertDialog.Builder(this)
                .setTitle(R.string.save_config)
                .setView(inputView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = input.getText().toString();
                        if(name.length() == 0) {
                            Toast.makeText(ParamsActivity.this, R.string.enter_filename_please, Toast.LENGTH_LONG).show();
                            // An empty name shows a hint and opens a fresh dialog instead of
                            // saving.
                            showSaveConfigDialog();
                            return;
                        }

                        // Removing slashes keeps the file inside configDir. ".json" is appended
                        // only when missing, so "trim" and "trim.json" both save to trim.json.
                        name = name.replace("/", "");
                        if(!name.endsWith(".json"))
                            name += ".json";

                        // FileUtils.writeStringToFile without append replaces any existing file of
                        // the same name.
                        final String fn = configDir(model) + '/' + name;
                        final Toast toast;
                        if(saveConfigFile(new File(fn))) {
                            toast = Toast.makeText(ParamsActivity.this, getString(R.string.save_config_ok) + " " + FilenameUtils.getBaseName(name), Toast.LENGTH_LONG);
                        } else {
                            toast = Toast.makeText(ParamsActivity.this, R.string.save_config_failed, Toast.LENGTH_LONG);
                        }

                        toast.show();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create().show();
    }

    /**
     * Tells onBackPressed and the home item whether to ask before leaving. It returns true as soon
     * as any channel is flagged changed.
     */
    private boolean hasChangedChannel() {
        for (ChannelView c : channels) if(c.isChanged()) return true;
        return false;
    }

    private int paramsLength() {
        // Frame size is the header, then the model byte, the length byte, 6 bytes per channel and
        // the trailing XOR checksum. With 12 channels that is 72 + 3 + FRAME_HEADER.length bytes.
        return channels.length * 6 + 3 + FRAME_HEADER.length;
    }

    /**
     * Index of the last header byte. The model byte follows at headerEndIndex() + 1, the payload
     * length at + 2, and channel data from + 3.
     */
    private int headerEndIndex() {
        return FRAME_HEADER.length - 1;
    }

    /**
     * Builds the full device frame from the current channels and model. The layout mirrors
     * applyParamsBytes, and the checksum is computed last.
     */
    private byte[] buildParamsBytes() {
        final byte[] buffer = new byte[paramsLength()];
        int idx = 0, headerEnd = headerEndIndex();

        System.arraycopy(FRAME_HEADER, 0, buffer, 0, FRAME_HEADER.length);

        buffer[headerEnd + 1] = modelCode(model);
        buffer[headerEnd + 2] = (byte)(channels.length * 6);

        for (ChannelView c : channels) {
            buffer[headerEnd + 3 + idx * 6] = c.getMapping();
            // Values are narrowed to one byte, so only 0..255 round-trip. For example, 256 would
            // be sent as 0.
            buffer[headerEnd + 4 + idx * 6] = (byte)c.getMin();
            buffer[headerEnd + 5 + idx * 6] = (byte)c.getMid();
            buffer[headerEnd + 6 + idx * 6] = (byte)c.getMax();
            // Reversed is encoded as 0 and normal as 1, matching the == 0 test in
            // applyParamsBytes.
            buffer[headerEnd + 7 + idx * 6] = (byte)(c.getReverse() ? 0 : 1);
            buffer[headerEnd + 8 + idx * 6] = (byte)c.getOOC();

            final int ch = visibleChannelLimit(model);
            // Channels past the model's limit are sent as six zero bytes, whatever their views
            // hold. For T10 that is index 10 and 11.
            if(ch >= 0 && idx >= ch) {
                buffer[headerEnd + 3 + idx * 6] = 0;
                buffer[headerEnd + 4 + idx * 6] = 0;
                buffer[headerEnd + 5 + idx * 6] = 0;
                buffer[headerEnd + 6 + idx * 6] = 0;
                buffer[headerEnd + 7 + idx * 6] = 0;
                buffer[headerEnd + 8 + idx * 6] = 0;
            }
            ++ idx;
        }

        // The checksum is computed once every other byte is in place. Until then its slot still
        // holds the zero from the new array.
        buffer[buffer.length - 1] = UpdateActivity.xorChecksum(buffer);
        return buffer;
    }

    /**
     * Serialises every channel, hidden ones included, in index order. The field names must match
     * what applyConfigJson and parseConfigJson read.
     */
    private String toJsonConfig() throws JSONException {
        JSONArray j = new JSONArray();

        int idx = 0;
        for (ChannelView c : channels) {
            JSONObject c_j = new JSONObject();

            c_j.put("index", idx);
            // Masking stores the mapping as 0..255 rather than a negative number.
            c_j.put("mapping", c.getMapping() & 0xFF);
            c_j.put("min", c.getMin());
            c_j.put("mid", c.getMid());
            c_j.put("max", c.getMax());
            c_j.put("reverse", c.getReverse());
            c_j.put("ooc", c.getOOC());

            j.put(c_j);
            ++ idx;
        }

        return j.toString();
    }

    /**
     * Returns true only if the JSON was built and written. Any exception is logged and gives
     * false.
     */
    private boolean saveConfigFile(File file) {
        try {
            FileUtils.writeStringToFile(file, toJsonConfig(), Charsets.toCharset("UTF-8"));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Sends the current parameters to the device on the executor and decodes the fixed-size reply.
     * Outcomes reach onMessage as what 0 (OK), 2 (NO) or 1 (any other reply or an exception).
     */
    private void writeParams() {
        // Both items stay disabled while a transfer is in flight, so a read and a write cannot
        // overlap. Every exit path must re-enable them, either directly or through onMessage.
        disableReadItem();
        disableWriteItem();

        if(!isConnected()) {
            Toast.makeText(ParamsActivity.this, R.string.connection_failed, Toast.LENGTH_SHORT).show();
            enableWriteItem();
            enableReadItem();
            return;
        }

        // The frame is built on the calling thread before the task is queued, so the worker sends
        // these channel values even if the views change meanwhile.
        final byte[] frame = buildParamsBytes();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A short send re-enables the menu items without posting a message, so no
                    // toast is shown.
                    if(sendBytes(frame) != frame.length) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                enableWriteItem();
                                enableReadItem();
                            }
                        });
                        return;
                    }

                    // The reply is the header, a model byte, a length byte of 2, two status bytes
                    // and the checksum: FRAME_HEADER.length + 5 bytes in all.
                    byte[] answer = new byte[FRAME_HEADER.length + 5];
                    final int headerEnd = headerEndIndex();
                    // Any reply that is too short, has the wrong header or checksum, or has a
                    // length byte other than 2 is dropped quietly, as with a short send. The model
                    // byte is checked against modelCode(model) as written.
                    if(receiveBytes(answer) != answer.length || !bytesEqual(FRAME_HEADER, FRAME_HEADER.length, answer, FRAME_HEADER.length)
                            || answer[answer.length - 1] != UpdateActivity.xorChecksum(answer)
                            || answer[headerEnd + 1] == modelCode(model)
                            || answer[headerEnd + 2] != 2) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                enableWriteItem();
                                enableReadItem();
                            }
                        });
                        return;
                    }

                    // Status 79, 75 is ASCII "OK" and 78, 79 is "NO". Anything else counts as a
                    // failed write.
                    if (answer[headerEnd + 3] == 79 && answer[headerEnd + 4] == 75) {    // OK
                        Message msg = new Message();
                        msg.what = 0;
                        postMessage(msg);
                        return;
                    } else if(answer[headerEnd + 3] == 78 && answer[headerEnd + 4] == 79) {  // NO
                        Message msg = new Message();
                        msg.what = 2;
                        postMessage(msg);
                        return;
                    } else {
                        Message msg = new Message();
                        msg.what = 1;   //write failed
                        postMessage(msg);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.what = 1;   //write failed
                    postMessage(msg);
                }
            }
        });
    }

    /**
     * Sends a read request and expects a full parameter frame back. A matching frame goes to
     * onMessage as what 3 with the bytes under "params". Other outcomes post 2 or 4, or re-enable
     * the items silently.
     */
    private void readParams() {
        disableReadItem();
        disableWriteItem();

        if(!isConnected()) {
            Toast.makeText(ParamsActivity.this, R.string.connection_failed, Toast.LENGTH_SHORT).show();
            enableWriteItem();
            enableReadItem();
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The request is the header plus these five bytes. The last byte is
                    // overwritten with the checksum once the frame is assembled.
                    byte[] cmd = {(byte)(0xA2), 2, 'R', 1, 0};
                    byte[] frame = new byte[FRAME_HEADER.length + cmd.length];
                    System.arraycopy(FRAME_HEADER, 0, frame, 0, FRAME_HEADER.length);
                    System.arraycopy(cmd, 0, frame, FRAME_HEADER.length, cmd.length);
                    frame[frame.length - 1] = UpdateActivity.xorChecksum(frame);

                    if(sendBytes(frame) != frame.length) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                enableWriteItem();
                                enableReadItem();
                            }
                        });
                        return;
                    }

                    final int plen = paramsLength(), headerEnd = headerEndIndex();
                    // The reply must be exactly paramsLength() bytes. applyParamsBytes checks its
                    // length byte and checksum later on the receiving side.
                    byte[] answer = new byte[plen];
                    if(receiveBytes(answer) == answer.length) {
                        if(bytesEqual(FRAME_HEADER, FRAME_HEADER.length, answer, FRAME_HEADER.length)) {  //Save它
                            // The model is taken from the first byte after the header before the
                            // frame is posted, so applyParamsBytes sees the device's model for
                            // visibility.
                            model = parseModel(answer[FRAME_HEADER.length]);

                            Bundle bundle = new Bundle();
                            bundle.putByteArray("params", answer);

                            Message msg = new Message();
                            msg.what = 3;
                            msg.setData(bundle);
                            postMessage(msg);
                            return;
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                enableWriteItem();
                                enableReadItem();
                            }
                        });
                        return;
                    } else if(answer[headerEnd + 3] == 78 && answer[headerEnd + 4] == 79) {  // NO
                        Message msg = new Message();
                        msg.what = 2;
                        postMessage(msg);
                        return;
                    }

                    // Any other short reply, and any exception below, is reported as a read
                    // failure.
                    Message msg = new Message();
                    msg.what = 4;
                    postMessage(msg);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.what = 4;
                    postMessage(msg);
                }
            }
        });
    }

    @Override
    public void onScrollChanged(final int scrollY, boolean firstScroll, boolean dragging) {
    }

    /**
     * An upward scroll gesture hides the action bar and a downward one shows it again. Other
     * states leave it as it is.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        android.support.v7.app.ActionBar ab = getSupportActionBar();
        if(ab == null) return;
        if(scrollState == ScrollState.UP) {
            if(ab.isShowing()) ab.hide();
        } else if(scrollState == ScrollState.DOWN) {
            if(!ab.isShowing()) ab.show();
        }
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    protected void onMessage(Message msg) {
        enableReadItem();
        enableWriteItem();
        switch (msg.what) {
            case 0: {
                Toast.makeText(ParamsActivity.this, R.string.write_succeed, Toast.LENGTH_SHORT).show();
            } break;
            case 1: {
                Toast.makeText(ParamsActivity.this, R.string.write_failed, Toast.LENGTH_SHORT).show();
            } break;
            case 2: {
                Toast.makeText(ParamsActivity.this, R.string.write_failed_recv, Toast.LENGTH_SHORT).show();
                // After a "NO" reply the write item is turned off again, so writing needs a later
                // successful read or reconnect to be enabled.
                disableWriteItem();
            } break;
            case 3: {
                try {
                    Bundle bundle = msg.getData();
                    byte[] p = bundle.getByteArray("params");
                    // If the frame fails validation, applyParamsBytes has already shown its own
                    // error toast, so only success is announced here.
                    if(applyParamsBytes(p)) Toast.makeText(ParamsActivity.this, R.string.read_succeed, Toast.LENGTH_SHORT).show();

                    break;
                } catch (Exception ignore) { }
            }
            // An exception while applying frame data falls through into this case, so it is
            // reported as a read failure.
            case 4: {
                Toast.makeText(ParamsActivity.this, R.string.read_failed, Toast.LENGTH_SHORT).show();
            } break;
        }
    }

    @Override
    protected void onConnected() {
        // Each successful connection starts a read, so the views match the device as soon as a
        // link exists.
        readParams();
    }

    @Override
    public void onBackPressed() {
        // Leaves at once when nothing was edited. Otherwise it asks first, and only "yes" calls
        // the normal back handling.
        if(!hasChangedChannel()) {
            super.onBackPressed();
            return;
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.exit_params_prompt)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ParamsActivity.super.onBackPressed();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Each channel is switched between its horizontal and vertical arrangement before the
        // superclass handles the new configuration.
        final boolean horizontal = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        for(ChannelView c : channels) {
            c.setHorizontal(horizontal);
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Inflates the layout, binds the twelve channel views, restores the model from any saved
        // frame, then connects. connect() comes last because onConnected reads straight into the
        // channels.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_params);

        for(int i = 1; i <= channels.length; i ++) {
            final String buf = "channel" + i;
            // Looks up view ids by name, so the layout must define channel1 through channel12. A
            // missing one leaves c null and the next line throws.
            final ChannelView c = findViewById(getResources().getIdentifier(buf, "id", getPackageName()));

            c.setHeader(getString(R.string.channel) + " " + i);
            // Until a read or config load replaces it, each channel's mapping defaults to its own
            // 1-based number.
            c.setMapping((byte)i);

            final boolean horizontal = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            c.setHorizontal(horizontal);

            // Even-numbered channels get a faint tint so neighbouring rows are easier to tell
            // apart.
            if(i % 2 == 0) {
                c.setBackgroundColor(Color.parseColor("#10ffebee"));  // 换色
            }

            channels[i - 1] = c;
        }

        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey("params")) {
                // The frame itself is applied in onResume. Only the model is recovered here, by
                // finding the Model whose modelCode equals the saved model byte.
                savedParams = savedInstanceState.getByteArray("params");
                // The saved model byte is the one modelCode gave, so it is matched back the same way.
                for(ChannelView.Model m : ChannelView.Model.values()) {
                    if(modelCode(m) == savedParams[headerEndIndex() + 1]) model = m;
                }
            }
        }

        ObservableScrollView scrollView = findViewById(R.id.scrollView);
        scrollView.setScrollViewCallbacks(this);

        // 重设change标志位
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                for (ChannelView c : channels) c.setChanged(false);
            }
        }, 1000);

        connect();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_params, menu);
        // Kept so the enable and disable helpers can reach the read and write items.
        this.menu = menu;
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the executor once the activity is destroyed, so no new read or write tasks can be
        // queued afterwards.
        executor.shutdown();

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_read: {
                readParams();
                return true;
            }
            case R.id.item_write: {
                writeParams();
                return true;
            }
            case R.id.item_save_cfg: {
                showSaveConfigDialog();
                return true;
            }
            case R.id.item_load_cfg: {
                final File cfgDir = new File(configDir(model));
                // Lists .json files directly in the model's folder, without descending into
                // subfolders. The empty case shows a toast instead of an empty dialog.
                final java.util.Collection files = FileUtils.listFiles(cfgDir, new String[]{"json"}, false);
                if(files.size() == 0) {
                    Toast.makeText(ParamsActivity.this, R.string.config_no_found, Toast.LENGTH_LONG).show();
                    return true;
                }

                final java.util.ArrayList<CharSequence> filesName = new java.util.ArrayList<>();
                for(Object o : files) {
                    File f = (File)o;
                    filesName.add(FilenameUtils.getBaseName(f.getName()));
                }

                final CharSequence[] fileNameArray = new CharSequence[filesName.size()];
                filesName.toArray(fileNameArray);
                new AlertDialog.Builder(this)
                        .setTitle(item.getTitle())
                        .setPositiveButton(android.R.string.cancel, null)
                        .setSingleChoiceItems(fileNameArray, -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The index matches because filesName was built by iterating this
                                // same collection, in the same order as toArray.
                                final File file = (File) files.toArray()[which];
                                final Toast toast;
                                if (loadConfigFile(file)) {
                                    toast = Toast.makeText(ParamsActivity.this, getString(R.string.load_config_ok) + " " + fileNameArray[which], Toast.LENGTH_LONG);
                                } else {
                                    toast = Toast.makeText(ParamsActivity.this, R.string.load_config_failed, Toast.LENGTH_LONG);
                                }

                                toast.show();
                                dialog.dismiss();
                            }
                        })
                        .create().show();

                return true;
            }
            case R.id.item_load_def_cfg: {
                try {
                    // Lists the bundled configs for the current model. An IOException from the
                    // asset manager is swallowed by the catch below.
                    final String[] defConfigs = getAssets().list(getString(R.string.params_folder) + modelSuffix(model));

                    if(defConfigs == null || defConfigs.length == 0) {
                        Toast.makeText(ParamsActivity.this, R.string.config_no_found, Toast.LENGTH_LONG).show();
                        return true;
                    }

                    final java.util.ArrayList<CharSequence> filesName = new java.util.ArrayList<>();
                    for(String name : defConfigs) {
                        // Only .json assets are offered, shown without their extension.
                        if(name.endsWith(".json")) {
                            filesName.add(FilenameUtils.getBaseName(name));
                        }
                    }

                    final CharSequence[] fileNameArray = new CharSequence[filesName.size()];
                    filesName.toArray(fileNameArray);
                    new AlertDialog.Builder(this)
                            .setTitle(item.getTitle())
                            .setPositiveButton(android.R.string.cancel, null)
                            .setSingleChoiceItems(fileNameArray, -1, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The extension removed for display is put back to rebuild the
                                    // asset name.
                                    final String file = fileNameArray[which] + ".json";
                                    final Toast toast;
                                    if (loadDefaultConfig(file)) {
                                        toast = Toast.makeText(ParamsActivity.this, getString(R.string.load_config_ok) + " " + fileNameArray[which], Toast.LENGTH_LONG);
                                    } else {
                                        toast = Toast.makeText(ParamsActivity.this, R.string.load_config_failed, Toast.LENGTH_LONG);
                                    }

                                    toast.show();
                                    dialog.dismiss();
                                }
                            })
                            .create().show();
                } catch (Exception ignore) {
                }

                return true;
            }
            case R.id.item_rename_cfg: {
                final File cfgDir = new File(configDir(model));
                final java.util.Collection files = FileUtils.listFiles(cfgDir, new String[]{"json"}, false);
                if(files.size() == 0) {
                    Toast.makeText(ParamsActivity.this, R.string.config_no_found, Toast.LENGTH_LONG).show();
                    return true;
                }

                final java.util.ArrayList<CharSequence> filesName = new java.util.ArrayList<>();
                for(Object o : files) {
                    File f = (File)o;
                    filesName.add(FilenameUtils.getBaseName(f.getName()));
                }

                final CharSequence[] fileNameArray = new CharSequence[filesName.size()];
                filesName.toArray(fileNameArray);
                new AlertDialog.Builder(this)
                        .setTitle(item.getTitle())
                        .setPositiveButton(android.R.string.cancel, null)
                        .setSingleChoiceItems(fileNameArray, -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final View inputView = LayoutInflater.from(ParamsActivity.this).inflate(R.layout.dialog_input, null);
                                final EditText input = inputView.findViewById(R.id.input);

                                new AlertDialog.Builder(ParamsActivity.this)
                                        .setTitle(item.getTitle())
                                        .setView(inputView)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // Renames the chosen file to the typed name plus
                                                // ".json" in the same folder. An empty name shows a
                                                // hint and leaves the file unchanged.
                                                String name = input.getText().toString();
                                                if(name.length() == 0) {
                                                    Toast.makeText(ParamsActivity.this, R.string.enter_filename_please, Toast.LENGTH_LONG).show();
                                                    return;
                                                }

                                                final File file = (File)files.toArray()[which];
                                                // A failed rename returns quietly, with no toast.
                                                if(!file.renameTo(new File(file.getParent() + '/' + name + ".json"))) return;

                                                Toast.makeText(ParamsActivity.this, String.format(getString(R.string.rename_config_ok), fileNameArray[which]), Toast.LENGTH_LONG).show();
                                            }
                                        })
                                        .setNegativeButton(android.R.string.cancel, null)
                                        .create().show();

                                // The list dialog closes as soon as the name dialog opens. The
                                // rename itself happens only when the second dialog is confirmed.
                                dialog.dismiss();
                            }
                        })
                        .create().show();

                return true;
            }
            case R.id.item_delete_cfg: {
                final File cfgDir = new File(configDir(model));
                final java.util.Collection files = FileUtils.listFiles(cfgDir, new String[]{"json"}, false);
                if(files.size() == 0) {
                    Toast.makeText(ParamsActivity.this, R.string.config_no_found, Toast.LENGTH_LONG).show();
                    return true;
                }

                final java.util.ArrayList<CharSequence> filesName = new java.util.ArrayList<>();
                for(Object o : files) {
                    File f = (File)o;
                    filesName.add(FilenameUtils.getBaseName(f.getName()));
                }

                final CharSequence[] fileNameArray = new CharSequence[filesName.size()];
                filesName.toArray(fileNameArray);
                new AlertDialog.Builder(this)
                        .setTitle(item.getTitle())
                        .setPositiveButton(android.R.string.cancel, null)
                        .setSingleChoiceItems(fileNameArray, -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new AlertDialog.Builder(ParamsActivity.this)
                                        .setTitle(item.getTitle())
                                        .setMessage(String.format(getString(R.string.delete_config_prompt), fileNameArray[which]))
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // Deletes only after confirmation. A failed delete
                                                // returns quietly, with no toast.
                                                final File file = (File)files.toArray()[which];
                                                if(!file.delete()) return;

                                                Toast.makeText(ParamsActivity.this, getString(R.string.delete_config) + " " + fileNameArray[which], Toast.LENGTH_LONG).show();
                                            }
                                        })
                                        .setNegativeButton(android.R.string.cancel, null)
                                        .create().show();

                                // The file list closes while the confirmation dialog stays open.
                                dialog.dismiss();
                            }
                        })
                        .create().show();

                return true;
            }
            case android.R.id.home: {
                // 处理修改未保存直接退出
                if(hasChangedChannel()) {
                    // Same unsaved-changes prompt as onBackPressed, except that "yes" finishes the
                    // activity directly.
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.app_name)
                            .setMessage(R.string.exit_params_prompt)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ParamsActivity.this.finish();
                                }
                            })
                            .setNegativeButton(android.R.string.no, null).show();
                    return true;
                }

                finish();
                return true;
            }
            case R.id.item_connect: {
                // Connecting again from the menu also triggers onConnected, which starts a fresh
                // read.
                connect();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applies the saved frame once, on the first resume after recreation.
        if(savedParams != null) {
            // Goes through the same validation as a device read, so a saved frame that is
            // malformed is rejected with the checksum-error toast.
            applyParamsBytes(savedParams);
            savedParams = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        final byte[] p = buildParamsBytes();
        // The model byte written here is what onCreate matches against modelCode when restoring.
        // The checksum is recomputed after it.
        p[headerEndIndex() + 1] = modelCode(model);
        p[p.length - 1] = UpdateActivity.xorChecksum(p);
        // Stored under "params", the key onCreate looks for when the activity is recreated.
        savedInstanceState.putByteArray("params", p);
        super.onSaveInstanceState(savedInstanceState);
    }
}
