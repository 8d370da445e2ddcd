/*
 * Loads, caches and releases game resources (models) for the whole program through the single
 * INSTANCE. Lookups in findModel go through a fixed order: the in-memory tables, then the record
 * store under the "/resor" prefix, then a resource bundled in the jar, and last an empty model
 * built from the name's extension and requested from the server through remoteLoader. Parsing goes
 * through readModel, which picks a model class from a four-byte type value, and every cached entry
 * is keyed by the file name after the last '/'. When memory runs low, cleanupCache evicts old or
 * disposable entries from the ordinary table only; groups in groupCache are filled by
 * getGroupModel within the sizes given to setGroupSize.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;

public final class ModelCache {
    public static final ModelCache INSTANCE = new ModelCache();

    /** Set while a scene loads: no eviction pass runs on insert, like cleanupChecked. */
    public static boolean loading = false;
    /** Set while a pack that must stay loaded is read: its members are cached permanently. */
    public static boolean packMode = false;

    /**
     * Models created by loadAndCache, in creation order; other code reaches this list only through
     * getLoaded.
     */
    private Vector loaded = new Vector();

    /**
     * Set by the first loadAndCache call that creates a model; while it is non-null no further
     * release task is started.
     */
    public Thread cleanerThread;

    /**
     * Holds models with encoding 1 and models stored while packMode is set; cleanupCache,
     * removeFromCache and clearCache never touch it, so nothing in this class removes these
     * entries.
     */
    private Hashtable permanentCache = new Hashtable();
    private Hashtable cache = new Hashtable();
    /**
     * Ten minutes; in a low-memory cleanup only entries younger than this can survive.
     */
    private int maxAgeMillis = 600000;
    public static boolean cleanupChecked = false;

    /**
     * Group name to a table of resource name to model, filled by getGroupModel.
     */
    private Hashtable groupCache = new Hashtable();
    private GroupSizes groupSizes = new GroupSizes();

    /**
     * Supplies the loader that builds server requests in fetchFromServer; if it is missing, the
     * request fails inside the try there and only the empty model is returned.
     */
    public Command2 remoteLoader;

    /**
     * Opened or created on first use by getStore, then reused by every record-store call.
     */
    private static RecordStore modelStore = null;

    /**
     * Loads the pack with server fallback, then, for each member name, a record-store copy of the
     * same name replaces the member in the returned table; loadFromRms also caches that copy, so
     * unless its encoding is 0 it replaces the member in the cache under its file name too.
     */
    public final PackageModel getPackage(String resName) {
        PackageModel bundle = (PackageModel) findModel(resName, true, true);
        Hashtable models = bundle.getModels();
        Enumeration keys = models.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            // RMS 中的同名资源优先于包内资源
            AbstractModel fromRms = loadFromRms(key, true);
            if (fromRms != null) {
                models.put(key, fromRms);
            }
        }
        return bundle;
    }

    public final AbstractModel getModel(String resName) {
        return findModel(resName, true, true);
    }

    /**
     * fetchOnDemand is passed as findModel's caching flag: when false the model is found the same
     * way but is not stored in the cache.
     */
    public final AbstractModel fetchModel(String resName, boolean fetchOnDemand) {
        return findModel(resName, true, fetchOnDemand);
    }

    /**
     * Unlike findModel, a miss reads nothing: it creates an empty model for the name's extension,
     * caches it, and records it in loaded for the release task started below.
     */
    public final AbstractModel loadAndCache(String resName) {
        AbstractModel existing = getFromCache(resName);
        if (existing != null) {
            return existing;
        }
        AbstractModel model = createModel(resName);
        tryCacheModel(resName, model);
        loaded.addElement(model);
        if (cleanerThread == null) {
            cleanerThread = new Thread(new ResourceReleaseTask(this));
            cleanerThread.start();
        }
        return model;
    }

    /**
     * Same order as getModel but without the server step, so a resource found nowhere gives null.
     */
    public final AbstractModel lookupModel(String resName) {
        return findModel(resName, false, true);
    }

    /**
     * Resolves several names against one pack read from the jar, with result indexes matching
     * resNames and null names giving null. Example: names {a, null, b} with a cached gives a from
     * memory, and b from the pack if it holds b, else from the server.
     */
    public final AbstractModel[] loadModels(String[] resNames, String resName) {
        AbstractModel[] models = new AbstractModel[resNames.length];
        // getModelsByNames clears each name it finds, so it gets this copy and resNames stays
        // intact for the server fallback below.
        String[] loadNames = new String[resNames.length];
        System.arraycopy(resNames, 0, loadNames, 0, resNames.length);

        boolean allCached = true;

        for (int i = 0; i < resNames.length; i++) {
            if (resNames[i] != null) {
                models[i] = getFromCache(resNames[i]);
                if (models[i] != null) {
                    // A cleared slot tells getModelsByNames not to look for this entry.
                    loadNames[i] = null;
                } else {
                    allCached = false;
                }
            }
        }

        // Also true when every name is null, in which case no stream is opened.
        if (allCached) {
            return models;
        }

        // Read from the jar only, not the record store; if the pack is absent, in is null,
        // bundleModels comes back null and every missing model is requested from the server.
        InputStream in = openJarStream(resName);
        try {
            AbstractModel[] bundleModels = PackageModel.getModelsByNames(in, loadNames);

            for (int i = 0; i < models.length; i++) {
                if (models[i] == null) {
                    if (bundleModels != null && bundleModels[i] != null) {
                        models[i] = bundleModels[i];
                    } else if (resNames[i] != null) {
                        models[i] = fetchFromServer(resNames[i], true);
                    }
                }
            }
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ignored) {
            }
        }
        return models;
    }

    /**
     * cacheHit decides whether a model loaded from the record store, jar or server is cached; a
     * hit in memory is returned as it is, after its refresh.
     */
    private AbstractModel findModel(String resName, boolean fallbackToServer, boolean cacheHit) {
        AbstractModel cached = getFromCache(resName);
        if (cached != null) {
            return cached;
        }

        cached = loadFromRms(resName, cacheHit);
        if (cached != null) {
            return cached;
        }

        cached = loadFromJar(resName, cacheHit);
        if (cached != null) {
            return cached;
        }

        if (fallbackToServer) {
            return fetchFromServer(resName, cacheHit);
        }
        return null;
    }

    public final AbstractModel fromBytes(byte[] data) {
        return fromNamedStream(null, new ByteArrayInputStream(data));
    }

    public final AbstractModel fromNamedBytes(String extension, byte[] data) {
        return fromNamedStream(extension, new ByteArrayInputStream(data));
    }

    public final AbstractModel fromStream(InputStream in) {
        return fromNamedStream(null, in);
    }

    /**
     * extension is the full resource name: one ending in .png is parsed with the forced PNG type
     * and no header or end marker, anything else reads its type from the stream. The name, when
     * given, is also the cache key; a failure while parsing is logged and gives null.
     */
    public final AbstractModel fromNamedStream(String extension, InputStream in) {
        AbstractModel model = null;
        try {
            if (extension == null || !extension.endsWith(".png")) {
                model = readModel(in, -1);
            } else {
                model = readModel(in, -1991225785);
            }
            if (extension != null) {
                tryCacheModel(extension, model);
            }
        } catch (Exception e) {
            DebugConsole.logError("getResource异常 " + extension, e);
        }
        return model;
    }

    /**
     * <pre>
     * 解析模型
     * 资源格式:
     * | 类型标记4 | 长度4 | 名称(UTF) | 3个标志字节 | 数据 | 结束标记4
     * forcedType 为 -1 时先从流中读取类型标记,读完后再读掉结束标记
     * </pre>
     */
    private static AbstractModel readModel(InputStream inputStream, int forcedType) throws IOException {
        // Reads advance the caller's own stream when it is already a DataInputStream, which lets
        // PackageModel parse entries in place.
        DataInputStream di = inputStream instanceof DataInputStream ? (DataInputStream) inputStream : new DataInputStream(inputStream);
        AbstractModel model = null;
        boolean readHeader = forcedType == -1;
        int type = forcedType;
        try {
            if (readHeader) {
                type = di.readInt();
            }
            // An unknown type leaves model null; the end marker is still read when the type came
            // from the stream.
            switch (type) {
                case 1346454347:
                    // Each constructor gets the inverse of readHeader: true only when the caller
                    // forced the type instead of it being read here.
                    model = new PackageModel(di, !readHeader);
                    break;
                case 1113083212:
                    model = new BinaryResource(di, !readHeader);
                    break;
                case 1095650644:
                    model = new Animation(di, !readHeader);
                    break;
                case 1129336391:
                    model = new PngImage(di, !readHeader);
                    break;
                case 1129860428:
                    model = new StringTable(di, !readHeader);
                    break;
                case 1195594579:
                case 1112757325:
                    model = new BinaryResource(di, !readHeader);
                    break;
                case 1397772880:
                    model = new PropertyModel(di, !readHeader);
                    break;
                case 1396919877:
                    model = new GameBoard(di, !readHeader);
                    break;
                // Reached through the forced type that fromNamedStream, loadFromRms and
                // loadFromJar pass for .png names; this constructor takes no marker flag.
                case -1991225785:
                    model = new ModelImage(di);
                    break;
            }
        } finally {
            try {
                if (readHeader) {
                    di.readInt();
                }
            } catch (Exception ex) {
                DebugConsole.logError("EOF with header " + type, ex);
            }
        }
        return model;
    }

    /**
     * Runs a cleanup pass unless cleanupChecked or loading is set; the timestamp is set
     * even when resName is null and nothing is stored.
     */
    public final void cacheModel(String resName, AbstractModel model) {
        if (!cleanupChecked && !loading) {
            cleanupCache();
        }
        model.loadTime = System.currentTimeMillis();
        if (resName == null) {
            return;
        }
        // Keys are the file name only: 'ui/a.png' and 'fx/a.png' share one entry, and the later
        // one replaces the earlier.
        int lastSlash = resName.lastIndexOf('/');
        if (lastSlash != -1) {
            resName = resName.substring(lastSlash + 1);
        }
        if (model.encoding == 1 || packMode) {
            permanentCache.put(resName, model);
        } else {
            cache.put(resName, model);
        }
    }

    public final void cleanupCache() {
        // Only runs when free heap is under 204800 bytes, as checked by isMemoryLow.
        if (isMemoryLow()) {
            int size = cache.size();
            Vector moments = new Vector();
            Enumeration en = cache.elements();
            while (en.hasMoreElements()) {
                AbstractModel model = (AbstractModel) en.nextElement();
                // First pass: encoding 1 is never removed; an entry older than maxAgeMillis or
                // with encoding 2 is removed; a younger encoding-3 entry is kept but remembered;
                // other young entries stay. Example: encoding 3 loaded five minutes ago survives
                // this pass, encoding 2 loaded one second ago does not.
                if (model.encoding != 1) {
                    boolean remove = true;
                    if (System.currentTimeMillis() - model.loadTime < maxAgeMillis) {
                        if (model.encoding != 2) {
                            remove = false;
                            if (model.encoding == 3) {
                                moments.addElement(model);
                            }
                        }
                    }
                    if (remove) {
                        removeFromCache(model.name);
                    }
                }
            }
            int afterSize = cache.size();
            // Second pass only if memory is still low after the first: the remembered young
            // encoding-3 entries are dropped too.
            if (isMemoryLow()) {
                int i = moments.size();
                while (--i >= 0) {
                    removeFromCache(((AbstractModel) moments.elementAt(i)).name);
                }
            }
        }
    }

    private static boolean isMemoryLow() {
        Runtime rt = Runtime.getRuntime();
        if (rt.freeMemory() < 204800L) {
            return true;
        }
        return false;
    }

    /**
     * A pack is never cached itself; each member is cached under its own key, recursing into
     * nested packs. Models with encoding 0 are never cached, and errors are logged rather than
     * thrown.
     */
    private void tryCacheModel(String resName, AbstractModel model) {
        if (resName == null || model == null) {
            return;
        }
        try {
            if (model instanceof PackageModel) {
                PackageModel bundle = (PackageModel) model;
                Enumeration keys = bundle.getModels().keys();
                Enumeration values = bundle.getModels().elements();
                while (keys.hasMoreElements()) {
                    tryCacheModel((String) keys.nextElement(), (AbstractModel) values.nextElement());
                }
            } else if (model.encoding != 0) {
                cacheModel(resName, model);
            }
        } catch (Exception e) {
            DebugConsole.logError("tryCacheResource " + resName + " " + model.name, e);
        }
    }

    /**
     * Same file-name key as cacheModel; a permanent entry wins over an ordinary one, and refresh
     * is called on every hit.
     */
    AbstractModel getFromCache(String resName) {
        int lastSlash = resName.lastIndexOf('/');
        if (lastSlash != -1) {
            resName = resName.substring(lastSlash + 1);
        }
        AbstractModel model = (AbstractModel) permanentCache.get(resName);
        if (model == null) {
            model = (AbstractModel) cache.get(resName);
        }
        if (model != null) {
            model.refresh();
        }
        return model;
    }

    /**
     * Returns the model at a random index from RandomUtil.nextInt, or null when the group is
     * unknown or empty.
     */
    public final AbstractModel getRandomGroupModel(String groupName) {
        Vector models = new Vector();
        Hashtable groupTable = (Hashtable) groupCache.get(groupName);
        if (groupTable == null) {
            return null;
        }
        Enumeration values = groupTable.elements();
        while (values.hasMoreElements()) {
            models.addElement(values.nextElement());
        }
        if (models.size() == 0) {
            return null;
        }
        return (AbstractModel) models.elementAt(RandomUtil.nextInt(models.size()));
    }

    /**
     * Only the ordinary table is searched, so permanent entries cannot be removed this way.
     */
    private boolean removeFromCache(String resName) {
        int lastSlash = resName.lastIndexOf('/');
        if (lastSlash != -1) {
            resName = resName.substring(lastSlash + 1);
        }
        AbstractModel removed = (AbstractModel) cache.remove(resName);
        if (removed != null) {
            return true;
        }
        return false;
    }

    /**
     * Leaves permanentCache and the groups untouched.
     */
    public final void clearCache() {
        cache.clear();
    }

    public final void setGroupSize(String groupName, int size) {
        groupSizes.setInt(groupName, size);
    }

    public final void clearGroups() {
        groupCache.clear();
    }

    /**
     * The group size from setGroupSize is enforced only when fixedGroup is true. Example: limit 3
     * with 3 models held: a new name with fixedGroup true returns one of the 3 at random without
     * loading the new one; with fixedGroup false the new model is loaded and the group grows to 4.
     * New members are not put in the general cache.
     */
    public final AbstractModel getGroupModel(String groupName, String resName, boolean fixedGroup) {
        // A single 60 ms pause when the background scheduler is busy, not a wait until it becomes
        // idle.
        if (!TaskScheduler.background.isIdle()) {
            try {
                Thread.sleep(60L);
            } catch (InterruptedException ignored) {
            }
        }
        int limit = groupSizes.getInt(groupName);
        // A group needs a positive size from setGroupSize before its first use.
        if (limit <= 0) {
            throw new RuntimeException("缓存资源组大小非法或未指定");
        }
        Hashtable groupTable = (Hashtable) groupCache.get(groupName);
        if (groupTable == null) {
            groupTable = new Hashtable();
            groupCache.put(groupName, groupTable);
        }
        AbstractModel model = (AbstractModel) groupTable.get(resName);
        if (model != null) {
            return model;
        }
        // Only a miss reaches this cleanup and the load below.
        cleanupCache();
        if (groupTable.size() < limit) {
            model = findModel(resName, true, false);
            groupTable.put(resName, model);
        } else if (fixedGroup) {
            int index = RandomUtil.nextInt(limit);
            int i = 0;
            Enumeration values = groupTable.elements();
            while (values.hasMoreElements()) {
                AbstractModel candidate = (AbstractModel) values.nextElement();
                if (i == index) {
                    return candidate;
                }
                i++;
            }
        } else {
            model = findModel(resName, true, false);
            groupTable.put(resName, model);
        }
        return model;
    }

    /**
     * Stores under a name prefixed with 'resor/'; errors are logged and reported as false.
     */
    public static boolean saveToRms(String resName, byte[] data) {
        try {
            RecordStore store = getStore();
            store.getOrCreate("resor/" + resName).write(data);
            return true;
        } catch (Exception e) {
            DebugConsole.logError("保存" + resName + "到rms异常", e);
            return false;
        }
    }

    /**
     * Same as saveToRms but with the name used as given.
     */
    public static boolean saveToStore(String name, byte[] data) {
        try {
            RecordStore store = getStore();
            store.getOrCreate(name).write(data);
            return true;
        } catch (Exception e) {
            DebugConsole.logError("保存" + name + "到rms异常", e);
            return false;
        }
    }

    /**
     * Deletes the '/resor' entry of the store; only RecordStoreException is caught and logged.
     */
    public static void deleteRmsResources() {
        try {
            RecordStore store = getStore();
            store.getOrCreate("/resor").delete();
        } catch (RecordStoreException e) {
            DebugConsole.logInfo("删除rms资源异常", e);
        }
    }

    /**
     * .png names are parsed with the forced PNG type and named after their file name; other data
     * carries its own type header. Parse errors are logged and whatever was built, possibly null,
     * is returned; the stream is closed in every case.
     */
    private AbstractModel loadFromRms(String resName, boolean cacheResource) {
        InputStream in = openRmsStream(resName);
        if (in == null) {
            return null;
        }
        AbstractModel model = null;
        try {
            try {
                int type = -1;
                if (resName.endsWith(".png")) {
                    type = -1991225785;
                }
                model = readModel(in, type);
                if (resName.endsWith(".png")) {
                    model.name = resName.substring(resName.lastIndexOf('/') + 1);
                }
                if (cacheResource) {
                    tryCacheModel(resName, model);
                }
            } catch (Exception e) {
                DebugConsole.logError("getResourceFromRms异常" + resName, e);
            }
            return model;
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Same steps as loadFromRms, reading the resource bundled in the jar instead.
     */
    private AbstractModel loadFromJar(String resName, boolean cacheResource) {
        InputStream in = openJarStream(resName);
        if (in == null) {
            return null;
        }
        AbstractModel model = null;
        try {
            try {
                int type = -1;
                if (resName.endsWith(".png")) {
                    type = -1991225785;
                }
                model = readModel(in, type);
                if (resName.endsWith(".png")) {
                    model.name = resName.substring(resName.lastIndexOf('/') + 1);
                }
                if (cacheResource) {
                    tryCacheModel(resName, model);
                }
            } catch (Exception e) {
                DebugConsole.logError("getResourceFromJar异常 " + resName, e);
            }
            return model;
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Skips the record store and jar: a memory miss always goes to the server.
     */
    public final AbstractModel getOrFetch(String resName) {
        AbstractModel cached = getFromCache(resName);
        if (cached == null) {
            return fetchFromServer(resName, true);
        }
        return cached;
    }

    /**
     * The empty model is cached before the request is sent, so lookups made in the meantime find
     * this same object. It becomes the request's handler and is returned right after dispatch; if
     * the request cannot be built, the error is logged and the empty model is still returned.
     */
    private AbstractModel fetchFromServer(String resName, boolean cacheResource) {
        AbstractModel model = createModel(resName);
        if (cacheResource) {
            tryCacheModel(resName, model);
        }
        try {
            model.name = resName.substring(resName.lastIndexOf('/') + 1);
            Command2 cmd = remoteLoader.source.getLoader(remoteLoader).createRequest(model.name);
            cmd.handler = model;
            cmd.dispatch();
        } catch (Exception e) {
            DebugConsole.logError("从服务器获取" + resName + "异常", e);
        }
        return model;
    }

    /**
     * Picks the empty model class by extension and names it after its file name, e.g. 'a/b.anmt'
     * gives an Animation named 'b.anmt'; any other extension is logged and gives null.
     */
    private static AbstractModel createModel(String resName) {
        AbstractModel model = null;
        if (resName.endsWith(".pack")) {
            model = PackageModel.create(resName);
        } else if (resName.endsWith(".png")) {
            model = ModelImage.create(resName);
        } else if (resName.endsWith(".cpng")) {
            model = PngImage.create(resName);
        } else if (resName.endsWith(".anmt")) {
            model = Animation.create(resName);
        } else if (resName.endsWith(".bprp")) {
            model = PropertyModel.create(resName);
        } else if (resName.endsWith(".cxml")) {
            model = StringTable.create(resName);
        } else if (resName.endsWith(".bxml")) {
            model = new BinaryResource();
            model.name = resName;
        } else if (resName.endsWith(".bstm")) {
            model = new BinaryResource(); // event table (Component attributes 29-32)
        } else {
            DebugConsole.logError("不支持的Model类型" + resName);
        }
        if (model != null) {
            model.name = resName.substring(resName.lastIndexOf('/') + 1);
        }
        return model;
    }

    private static InputStream openJarStream(String resName) {
        // A leading '/' makes Class.getResourceAsStream resolve from the jar root instead of this
        // class's package; a missing resource gives null.
        if (!resName.startsWith("/")) {
            resName = "/" + resName;
        }
        return INSTANCE.getClass().getResourceAsStream(resName);
    }

    private static InputStream openRmsStream(String resName) {
        try {
            if (!resName.startsWith("/")) {
                resName = "/" + resName;
            }
            // Record-store resources live under '/resor', e.g. 'a.png' is looked up as
            // '/resor/a.png'; any error is treated as not found.
            String storeName = "/resor" + resName;
            RecordStore store = getStore();
            if (!store.contains(storeName)) {
                return null;
            }
            return store.get(storeName).openInputStream();
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Unlike openRmsStream, the name is not placed under '/resor'.
     */
    public static final InputStream openRmsResource(String resName) {
        try {
            if (!resName.startsWith("/")) {
                resName = "/" + resName;
            }
            RecordStore store = getStore();
            if (!store.contains(resName)) {
                return null;
            }
            return store.get(resName).openInputStream();
        } catch (Exception ignored) {
        }
        return null;
    }

    private static final RecordStore getStore() throws RecordStoreException {
        if (modelStore != null) {
            return modelStore;
        }
        if (RecordStore.exists("modeldb")) {
            modelStore = RecordStore.open("modeldb");
        } else {
            modelStore = RecordStore.create("modeldb");
        }
        return modelStore;
    }

    /**
     * Raw stream with the record store taking priority over the jar, matching findModel's order.
     */
    public static final InputStream openResource(String resName) {
        InputStream stream = openRmsStream(resName);
        if (stream == null) {
            return openJarStream(resName);
        }
        return stream;
    }

    /**
     * Uses getModel, so a miss can end in a server request, and getImage is called on whatever
     * model that returns.
     */
    public final Image getImage(String resName) {
        return getModel(resName).getImage();
    }

    /**
     * Package-level access to the loaded list of a given instance.
     */
    static Vector getLoaded(ModelCache cache) {
        return cache.loaded;
    }
}
