/*
 * Loads one code table per channel code from a cxml stream through the model cache, and keeps the
 * ten tables in static fields. initTypes must run before any field is read, because until then
 * every field is null. After it runs, instance refers to the same table as globalType, so lookups
 * that name no table read the cglb data.
 */
package unnamed;

import com.ea.product.MainMIDlet;

public final class ChannelType extends DataModule {
   public static ChannelType globalType;
   public static ChannelType equipType;
   public static ChannelType equip1Type;
   public static ChannelType itemType;
   public static ChannelType mobileType;
   public static ChannelType taskType;
   public static ChannelType skillType;
   public static ChannelType popType;
   public static ChannelType fatType;
   public static ChannelType statType;
   /** The general code table (cglb), for lookups that name no table. */
   public static ChannelType instance;

   private ChannelType(String code) {
      this.typeCode = code;
      // The parsed stream is cast to StringTable. A stream that parses to another model type fails
      // here, during initTypes.
      this.definition = (StringTable)ModelCache.INSTANCE.fromStream(MainMIDlet.openCxml(code));
   }

   public static void initTypes() {
      globalType = new ChannelType("cglb");
      equipType = new ChannelType("ceqp");
      equip1Type = new ChannelType("ceq1");
      itemType = new ChannelType("citm");
      mobileType = new ChannelType("cmbl");
      taskType = new ChannelType("ctsk");
      skillType = new ChannelType("cskl");
      popType = new ChannelType("cpop");
      fatType = new ChannelType("cfat");
      statType = new ChannelType("cmst");
      instance = globalType;
   }

   /** Display name of a code row. */
   public final String toLabel(String code) {
      // Reads the name attribute of the row whose key is code.
      return this.getAttr(code, "name");
   }
}
