/*
 * Reads one resource record from a stream: a type byte, a version byte, and a name and a spec as
 * UTF strings. For "cj" and "cj1" the spec is split on '#' into a target, grid coordinates and an
 * optional extra part. For "jb" it loads an animation named after the text following the first
 * '#', and then reads a data block. Setting a listener clears that data.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ResourceRef {
    public int type;
    public int version;
    public String name;
    private String spec;
    public String data;
    private ScriptRunner2 listener;
    public String target;
    public String extra;
    public int gridX;
    public int gridY;
    public Animation animation;

    public ResourceRef(DataInputStream stream) throws IOException {
        // The private constructor parses the spec first; only then is the jb data block read, so
        // the record must list its fields in this order.
        this(stream.readByte(), stream.readByte(), stream.readUTF(), stream.readUTF());
        if (this.name.equals("jb")) {
            // The block is an int byte count followed by that many bytes, decoded as UTF-8.
            byte[] dat = new byte[stream.readInt()];
            stream.readFully(dat);
            this.data = new String(dat, "UTF-8");
        }
    }

    private ResourceRef(int type, int version, String name, String spec) {
        this.type = type;
        this.version = version;
        this.name = name;
        this.spec = spec;
        if (this.name.equals("cj") || this.name.equals("cj1")) {
            String[] parts = StringUtil.split(this.spec, '#');
            this.target = parts[0];
            // When the target is "null", gridX, gridY and extra keep their defaults of 0 and null.
            if ("null".equals(parts[0])) {
                return;
            }
            this.gridX = Integer.parseInt(parts[1].substring(0, parts[1].indexOf(44)));
            // gridY is the number after the first comma in the second part.
            this.gridY = Integer.parseInt(parts[1].substring(parts[1].indexOf(",") + 1));
            // extra is set only when there are exactly three parts.
            if (parts.length == 3) {
                this.extra = parts[2];
            }
        } else if (this.name.equals("jb")) {
            String animPath = this.spec.substring(this.spec.indexOf("#") + 1);
            Animation anim = new Animation((Animation) ModelCache.INSTANCE.getModel(new StringBuffer().append(animPath).append(".anmt").toString()), false);
            this.animation = anim;
        }
    }

    public final void setListener(ScriptRunner2 l) {
        this.listener = l;
        // A non-null listener discards the data read for "jb"; a null listener leaves it in place.
        if (this.listener != null) {
            this.data = null;
        }
    }

    public final ScriptRunner2 getListener() {
        return this.listener;
    }
}
