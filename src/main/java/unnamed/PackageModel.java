/*
 * Bundles several named resources into one resource. Its body, after a skipped int, holds a short
 * count, a table of member paths with cumulative end offsets, then the member data back to back.
 * readBody parses every member through ModelCache.fromNamedBytes, which also caches each one under
 * its path, while getModelsByNames scans a raw pack stream and parses only the requested members
 * in place.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class PackageModel extends AbstractModel {
    /**
     * Member path to parsed model; members that fail to parse are left out. Null until readBody
     * runs.
     */
    private Hashtable models;

    private PackageModel() {
    }

    public PackageModel(DataInputStream stream, boolean hasMarker) {
        super(stream, hasMarker);
    }

    public static PackageModel create(String path) {
        PackageModel model = new PackageModel();
        model.name = path;
        return model;
    }

    public final Hashtable getModels() {
        return models;
    }

    public final AbstractModel getModel(String key) {
        return (AbstractModel) models.get(key);
    }

    public final int getStartMarker() {
        return 1346454347;
    }

    public final int getEndMarker() {
        return 1346719300;
    }

    protected final void readBody(DataInputStream stream) throws IOException {
        stream.readInt();
        short count = stream.readShort();
        String[] paths = new String[count];
        int[] sizes = new int[count];
        for (int i = 0; i < count; i++) {
            paths[i] = stream.readUTF();
            sizes[i] = stream.readInt();
        }

        models = new Hashtable();

        for (int i = 0; i < count; i++) {
            // Offsets are cumulative, so sizes {100, 250, 300} give members of 100, 150 and 50
            // bytes.
            int size = i == 0 ? sizes[i] : sizes[i] - sizes[i - 1];
            byte[] data = new byte[size];
            stream.readFully(data);

            AbstractModel model = ModelCache.INSTANCE.fromNamedBytes(paths[i], data);
            if (model != null) {
                models.put(paths[i], model);
            }
        }
    }

    /**
     * Result entries match names by index and stay null when not found; the whole call gives null
     * on a missing stream, a wrong start marker or any error. Found names are set to null in the
     * caller's array.
     */
    public static AbstractModel[] getModelsByNames(InputStream in, String[] names) {
        if (in == null) {
            return null;
        }
        try {
            DataInputStream stream = in instanceof DataInputStream ? (DataInputStream) in : new DataInputStream(in);
            if (stream.readInt() != 1346454347) {
                return null;
            }

            AbstractModel[] models = new AbstractModel[names.length];
            // Skips the length, name and three flag bytes of the header, then the same leading int
            // that readBody skips.
            stream.readInt();
            stream.readUTF();
            stream.readByte();
            stream.readByte();
            stream.readByte();

            stream.readInt();
            short count = stream.readShort();
            String[] paths = new String[count];
            int[] sizes = new int[count];

            for (int i = 0; i < count; i++) {
                paths[i] = stream.readUTF();
                sizes[i] = stream.readInt();
            }

            for (int i = 0; i < count; i++) {
                int size = i == 0 ? sizes[i] : sizes[i] - sizes[i - 1];
                boolean skip = true;
                int target = 0;
                // Stays true only if every name is already null, which ends the scan early.
                boolean isDone = true;
                for (int j = 0; j < names.length; j++) {
                    if (names[j] != null) {
                        isDone = false;
                    }
                    if (names[j] != null && paths[i].equals(names[j])) {
                        skip = false;
                        target = j;
                        names[j] = null;
                        break;
                    }
                }
                if (isDone) {
                    break;
                }
                if (skip) {
                    // The entry is read in full so the remaining entries stay aligned.
                    stream.readFully(new byte[size]);
                } else {
                    // Parsed straight from the pack stream, so the parser has to consume exactly
                    // this entry for the following offsets to line up.
                    models[target] = ModelCache.INSTANCE.fromNamedStream(paths[i], stream);
                }
            }
            return models;
        } catch (Exception e) {
            DebugConsole.logError("PackageModel.getModelsByNames", e);
            return null;
        }
    }
}
