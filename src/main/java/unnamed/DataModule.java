/*
 * Builds records whose layout comes from a field-definition table: each definition key is read
 * from a binary stream in definition order, in the format its "type" attribute names, and stored
 * in a GroupSizes map. Definitions are fetched by type code through the static loader as
 * "<code>.cxml", and createModule maps a code to the subclass that reads it, so readBody recurses
 * into nested records. Getters read the map, and each setter stores first and then calls
 * fireProperty so listeners see the new value. applyValue updates one field from a Command2 in its
 * declared format and drives the player's party on "state" changes. formatDecimal is a standalone
 * number formatter.
 */
package unnamed;

import com.ea.product.MainMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class DataModule
extends DataProvider
implements Evaluator {
    /**
     * Type code of the record, the definition name before its first dot; null for modules made
     * with the no-argument constructor, which makes isTypeOf return false.
     */
    public String typeCode;
    public GroupSizes props = new GroupSizes();
    /**
     * Field definition table: its keys give the field order for reading, and its per-key
     * attributes (type, state, parm, name) drive readBody, getAttr and applyValue.
     */
    public StringTable definition;
    /**
     * Set by clear and reset by copyFrom; pack slot lists treat an empty module as a free
     * position.
     */
    public boolean empty = false;
    /**
     * Source of definition tables for loadDefinition; it must be assigned before any module is
     * read from a stream.
     */
    public static PackageModel loader;

    public DataModule() {
    }

    public DataModule(InputStream inputStream, StringTable stringTable) 
    throws IOException {
        // The definition name must contain a dot, or substring throws; e.g. "role.cxml" gives the
        // type code "role".
        this.typeCode = stringTable.name.substring(0, stringTable.name.indexOf("."));
        this.definition = stringTable;
        // An existing DataInputStream is used as is, so nested reads advance the caller's stream.
        this.readBody(inputStream instanceof DataInputStream ? (DataInputStream)inputStream : new DataInputStream(inputStream));
    }

    /**
     * Reads one value per definition key in index order, so the stream must carry the fields in
     * that same order.
     */
    protected void readBody(DataInputStream dataInputStream) 
    throws IOException {
        // Starts a fresh map sized to the definition, dropping any values from a previous read.
        this.props = new GroupSizes(this.definition.getKeys());
        for (int n = 0; n < this.definition.size(); ++n) {
            String string = this.definition.getKey(n);
            String definition = this.definition.get(n, "type");
            if ("byte".equals(definition)) {
                // Byte, short and int fields are all kept as int; readByte and readShort
                // sign-extend, so a stored byte 0xFF reads back as -1.
                byte value = dataInputStream.readByte();
                new StringBuffer().append("").append(value).toString();
                this.props.setInt(string, value);
            } else if ("short".equals(definition)) {
                short value = dataInputStream.readShort();
                new StringBuffer().append("").append(value).toString();
                this.props.setInt(string, value);
            } else if ("int".equals(definition)) {
                int value = dataInputStream.readInt();
                new StringBuffer().append("").append(value).toString();
                this.props.setInt(string, value);
            } else if ("string".equals(definition)) {
                String value = dataInputStream.readUTF();
                this.props.setValue(string, value);
            } else if (definition.startsWith(".")) {
                // Types beginning with a dot are resources, which ModelCache deserializes from the
                // same stream.
                AbstractModel resource = ModelCache.INSTANCE.fromStream(dataInputStream);
                // A null resource is skipped and leaves the field unset.
                if (resource != null) {
                    resource.toString();
                    this.props.setValue(string, resource);
                }
            } else {
                // nested modules are read only when their "state" field is unset or equals 1
                String string2 = this.definition.get(n, "state");
                // The "state" attribute names another field of this module, so that field must
                // come earlier in the definition to be set when this check runs; a skipped nested
                // module consumes no bytes, so the stream must not contain it.
                if (string2 == null || "".equals(string2) || this.getInt2(string2) == 1) {
                    String string3 = this.definition.get(n, "parm");
                    DataModule dataModule;
                    // The type is first tried as a literal type code; when createModule returns
                    // null it is taken as the name of a string field read earlier whose value is
                    // the code, e.g. a type "kind" with field kind = "pet" reads a PetUnit.
                    if ((dataModule = DataModule.createModule(dataInputStream, definition, string3)) == null) {
                        dataModule = DataModule.createModule(
                            dataInputStream, this.getString2(definition), string3);
                    }
                    // When neither attempt yields a module the field stays unset.
                    if (dataModule != null) {
                        new StringBuffer().append(" ").append(dataModule).toString();
                        this.props.setValue(string, dataModule);
                    }
                }
            }
        }
    }

    public final boolean isTypeOf(String string) {
        // The whole type code is compared exactly; a null type code never matches.
        if (this.typeCode == null) return false;
        if (this.typeCode.equals(string)) {
            return true;
        }
        return false;
    }

    public final boolean isEmpty() {
        return this.empty;
    }

    /**
     * Drops all field values but keeps typeCode and definition, so the module can later be
     * refilled by copyFrom.
     */
    public final void clear() {
        this.empty = true;
        this.props.clear();
    }

    /**
     * Shares the other module's definition but takes the map returned by its copy, then marks this
     * module non-empty and lets refresh notify the listeners of subclasses.
     */
    public final void copyFrom(DataModule dataModule) {
        this.typeCode = dataModule.typeCode;
        this.definition = dataModule.definition;
        this.props = (GroupSizes)dataModule.props.copy();
        this.empty = false;
        this.refresh();
    }

    public final int getId() {
        return this.props.getInt("id");
    }

    public final String getName() {
        return this.props.getString("name");
    }

    public final int getInt2(String string) {
        return this.props.getInt(string);
    }

    public final short getShort(String string) {
        // The narrowing casts here and in getByte keep the low bits: an int 300 becomes byte 44.
        return (short)this.props.getInt(string);
    }

    public final byte getByte(String string) {
        return (byte)this.props.getInt(string);
    }

    public final void setInt2(String string, int n) {
        this.props.setInt(string, n);
        this.fireProperty(string);
    }

    public final String getString2(String string) {
        return this.props.getString(string);
    }

    public final void setString(String string, String string2) {
        this.props.setValue(string, string2);
        this.fireProperty(string);
    }

    public final DataModule getModule(String string) {
        return (DataModule)this.props.getObject(string);
    }

    public final void setModule(String string, DataModule dataModule) {
        this.props.setValue(string, dataModule);
        this.fireProperty(string);
    }

    public final Object getObject(String string) {
        return this.props.getObject(string);
    }

    public final String getAttrName(String string) {
        return this.getAttr(string, "name");
    }

    /**
     * Looks up an attribute of a field's definition entry and returns null when it is absent,
     * which applyValue uses to ignore undefined fields.
     */
    public final String getAttr(String string, String string2) {
        Object object;
        if ((object = this.definition.get(string, string2)) == null) {
            return null;
        }
        return object.toString();
    }

    public final Image getIcon() {
        // Icon images are named by the "icon" field plus ".cpng", e.g. icon "sword" loads
        // "sword.cpng".
        return ModelCache.INSTANCE.getModel(new StringBuffer().append(this.getString2("icon")).append(".cpng").toString()).getImage();
    }

    /**
     * Default hook for computed values: returns the stored field value; subclasses answer derived
     * keys first and fall back here.
     */
    public Object lookupValue(String string) {
        return this.getObject(string);
    }

    private String getAttrText(String string, String string2) {
        // Unlike getAttr this expects the attribute to exist; a missing one makes toString throw
        // NullPointerException.
        return this.definition.get(string, string2).toString();
    }

    /**
     * Reads one value from the command in the format of the field's declared type and stores it
     * through the notifying setters; a field without a type, or of a type not listed here, is
     * ignored and nothing is read from the command.
     */
    public final void applyValue(String string, Command2 command2) {
        String string2;
        if ((string2 = this.getAttr(string, "type")) == null) {
            return;
        }
        if ("byte".equals(string2)) {
            this.setInt2(string, command2.readByte());
            return;
        }
        if ("short".equals(string2)) {
            this.setInt2(string, command2.readShort());
            return;
        }
        if ("int".equals(string2)) {
            this.setInt2(string, command2.readInt());
            return;
        }
        if ("string".equals(string2)) {
            String string3 = command2.readString();
            // Setting "state" to "fight" copies this record into a new PetUnit and makes it the
            // current player's party actor; any other state removes the party sprite from the
            // board and drops the party, which expects a party to be present.
            if (string.equals("state")) {
                if (string3.equals("fight")) {
                    PetUnit playerCharacter = new PetUnit();
                    playerCharacter.copyFrom(this);
                    PlayerScreen.current.party = new MonsterActor(playerCharacter, false);
                    MapScreen.instance.updatePlayerMount(PlayerScreen.current);
                } else {
                    MapScreen.instance.updatePlayerMount(PlayerScreen.current);
                    MapScreen.getBoard().removeSprite(PlayerScreen.current.getParty().getSprite());
                    PlayerScreen.current.party = null;
                }
            }
            // A name change relabels the party sprite only while this record is in the fight
            // state; the colour is the "petcl" game property parsed as hex, e.g. "ff0000" gives
            // 16711680.
            if (string.equals("name") && PlayerScreen.current.party != null && this.getValue("state").equals("fight")) {
                PlayerScreen.current.party.getSprite().setLabel(string3, Integer.parseInt(MainMIDlet.gameProps.getString("petcl"), 16), 0);
            }
            // The value is stored after the side effects, so the state check above sees the state
            // stored before this update.
            this.setString(string, string3);
            return;
        }
        // Group fields read a whole nested table from the command's input stream; on failure the
        // error is logged and the field keeps its old value.
        if ("grup".equals(string2)) {
            try {
                String string3 = this.getAttrText(string, "parm");
                // The module is stored under the field name.
                this.setModule(string, new TableReader(command2.data.input, DataModule.loadDefinition("grup"), string3));
                return;
            }
            catch (Exception exception) {
                DebugConsole.logError("根据流 类型", exception);
            }
            return;
        }
    }

    /**
     * Hook called by copyFrom; empty here, subclasses override it to fire their computed
     * properties.
     */
    public void refresh() {
    }

    public void onFieldChanged(String string) {
        this.fireProperty(string);
    }

    public int evaluate(Object object) {
        // Accepts every object when this module serves as a filter.
        return 1;
    }

    // formats n / n2 with n3 fraction digits; when the fraction would need more than n4 leading zeros, it is shown as 0...01
    public static String formatDecimal(int n, int n2, int n3, int n4) {
        int n5;
        if (n == 0) {
            // Zero returns "0" with no fraction part at all.
            return "0";
        }
        // Integer part and remainder use Java's truncating division, so n2 must not be zero and
        // for a negative n the remainder is negative; its sign moves to the prefix, e.g. n=-1,
        // n2=2, n3=1 gives l=0, remainder -1, prefix "-0" and the result "-0.5".
        long l = n / n2;
        long l2;
        StringBuffer stringBuffer;
        if ((l2 = n % n2) < 0L) {
            l2 = -l2;
            stringBuffer = new StringBuffer(new StringBuffer().append("-").append(String.valueOf(l < 0L ? -l : l)).toString());
        } else {
            stringBuffer = new StringBuffer(String.valueOf(l));
        }
        // Scaling the remainder by 10 to the power n3 before dividing gives the fraction digits,
        // truncated rather than rounded: n=7, n2=3, n3=2 gives 100/3 = 33 and "2.33".
        for (n5 = 0; n5 < n3; ++n5) {
            l2 *= 10;
        }
        long l3 = l2 / n2;
        StringBuffer stringBuffer2 = new StringBuffer(String.valueOf(l3));
        // Fewer digits than n3 means leading zeros were lost: n=101, n2=100, n3=2 gives the
        // fraction 1, padded to "1.01".
        if ((n5 = stringBuffer2.length()) < n3) {
            int n6;
            // Example of the cut-off: n=1, n2=100000, n3=3, n4=1 gives a fraction of 0 needing two
            // zeros, more than n4, so the result is "0.01".
            if (n3 - n5 > n4) {
                stringBuffer2 = new StringBuffer("1");
                n6 = 0;
                while (n6 < n4) {
                    stringBuffer2.insert(0, '0');
                    ++n6;
                }
                return new String(new StringBuffer().append((Object)stringBuffer).append(".").append((Object)stringBuffer2).toString());
            }
            n6 = 0;
            while (n6 < n3 - n5) {
                stringBuffer2.insert(0, '0');
                ++n6;
            }
        }
        return new String(new StringBuffer().append((Object)stringBuffer).append(".").append((Object)stringBuffer2).toString());
    }

    public String getLabel() {
        return "";
    }

    public String getSubtitle() {
        return "";
    }

    public String describe(RecordList recordList) {
        return "";
    }

    /**
     * Maps a type code to the class that reads it and loads that code's definition; several codes
     * share a class and differ only by definition. Unknown codes return null before anything is
     * read, and any exception while reading is logged with the code and also yields null, which
     * readBody treats as a cue to try the indirect type.
     */
    public static final DataModule createModule(InputStream inputStream, String string, String string2) {
        try {
            if ("grup".equals(string)) {
                // Only group tables take the extra parm argument.
                return new TableReader(inputStream, DataModule.loadDefinition(string), string2);
            }
            if ("role".equals(string)) {
                return new PetUnit(inputStream, DataModule.loadDefinition(string));
            }
            if ("srle".equals(string)) {
                return new PetUnit(inputStream, DataModule.loadDefinition(string));
            }
            if ("spet".equals(string)) {
                return new PetUnit(inputStream, DataModule.loadDefinition(string));
            }
            if ("pett".equals(string)) {
                return new PetUnit(inputStream, DataModule.loadDefinition(string));
            }
            if ("pet".equals(string)) {
                return new PetUnit(inputStream, DataModule.loadDefinition(string));
            }
            if ("npc".equals(string)) {
                return new PetUnit(inputStream, DataModule.loadDefinition(string));
            }
            if ("lkrl".equals(string)) {
                return new PetUnit(inputStream, DataModule.loadDefinition(string));
            }
            if ("spck".equals(string)) {
                return new ItemPack(inputStream, DataModule.loadDefinition(string));
            }
            if ("equp".equals(string)) {
                return new GameItem(inputStream, DataModule.loadDefinition(string));
            }
            if ("itmz".equals(string)) {
                return new ItemSlot(inputStream, DataModule.loadDefinition(string));
            }
            if ("prop".equals(string)) {
                return new GameItem(inputStream, DataModule.loadDefinition(string));
            }
            if ("skil".equals(string)) {
                return new GameItem(inputStream, DataModule.loadDefinition(string));
            }
            if ("lvsk".equals(string)) {
                return new GameItem(inputStream, DataModule.loadDefinition(string));
            }
            if ("matl".equals(string)) {
                return new GameItem(inputStream, DataModule.loadDefinition(string));
            }
            if ("efct".equals(string)) {
                return new EffectEntry(inputStream, DataModule.loadDefinition(string));
            }
            if ("task".equals(string)) {
                return new TaskInfo(inputStream, DataModule.loadDefinition(string));
            }
            if ("weqp".equals(string)) {
                return new DataModule(inputStream, DataModule.loadDefinition(string));
            }
            if ("map".equals(string)) {
                return new DataModule(inputStream, DataModule.loadDefinition(string));
            }
            if ("mail".equals(string)) {
                return new MailModule(inputStream, DataModule.loadDefinition(string));
            }
            if ("dst".equals(string)) {
                return new DataModule(inputStream, DataModule.loadDefinition(string));
            }
            if ("awd".equals(string)) {
                return new DataModule(inputStream, DataModule.loadDefinition(string));
            }
            if ("area".equals(string)) {
                return new DataModule(inputStream, DataModule.loadDefinition(string));
            }
            if ("line".equals(string)) {
                return new DataModule(inputStream, DataModule.loadDefinition(string));
            }
            if ("mmnt".equals(string)) {
                return new PetUnit(inputStream, DataModule.loadDefinition(string));
            }
            if ("mnst".equals(string)) {
                return new PetUnit(inputStream, DataModule.loadDefinition(string));
            }
            if ("stone".equals(string)) {
                return new GameItem(inputStream, DataModule.loadDefinition(string));
            }
            if ("fmla".equals(string)) {
                return new GameItem(inputStream, DataModule.loadDefinition(string));
            }
            if ("sitm".equals(string)) {
                return new ItemSlot(inputStream, DataModule.loadDefinition(string));
            }
            if ("tale".equals(string)) {
                return new DataModule(inputStream, DataModule.loadDefinition(string));
            }
            if ("limit".equals(string)) {
                return new DataModule(inputStream, DataModule.loadDefinition(string));
            }
            if ("mmap".equals(string)) {
                return new DataModule(inputStream, DataModule.loadDefinition(string));
            }
            if ("mskl".equals(string)) {
                return new DataModule(inputStream, DataModule.loadDefinition(string));
            }
            if ("ache".equals(string)) {
                return new DataModule(inputStream, DataModule.loadDefinition(string));
            }
            if ("fyfg".equals(string)) {
                return new DataModule(inputStream, DataModule.loadDefinition(string));
            }
            if ("rtit".equals(string)) {
                return new DataModule(inputStream, DataModule.loadDefinition(string));
            }
            if (!"suit".equals(string)) return null;
            return new DataModule(inputStream, DataModule.loadDefinition(string));
        }
        catch (Exception exception) {
            DebugConsole.logError(new StringBuffer().append("createModule ").append(string).toString(), exception);
        }
        return null;
    }

    public static final DataModule createModule(InputStream inputStream, String string) {
        // Same as the three-argument form with no parm.
        return DataModule.createModule(inputStream, string, null);
    }

    public static StringTable loadDefinition(String string) {
        // Definitions are named "<code>.cxml", e.g. "mail" loads "mail.cxml".
        return (StringTable)loader.getModel(new StringBuffer().append(string).append(".cxml").toString());
    }
}
