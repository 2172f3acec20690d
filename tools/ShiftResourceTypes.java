import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Build step run after aapt (java tools/ShiftResourceTypes.java target/tvhome.ap_). aapt 1 always
 * gives type 0x01 to attr, while R.java numbers drawable 0x7f01, string 0x7f02 and style 0x7f03.
 * res/values/public.xml pins every entry one type higher; this moves each type of package 0x7f
 * down by one and the empty attr type to the end, in resources.arsc (type-name pool order,
 * typeSpec/type chunk ids, every 0x7f reference) and in the binary AndroidManifest.xml. No chunk
 * changes size.
 */
public final class ShiftResourceTypes {
  private static int typeCount;

  public static void main(String[] args) throws Exception {
    Path apk = Paths.get(args[0]);
    Path shifted = Paths.get(args[0] + ".tmp");
    List<String> names = new ArrayList<>();
    List<byte[]> contents = new ArrayList<>();
    List<Integer> methods = new ArrayList<>();
    try (ZipFile zip = new ZipFile(apk.toFile())) {
      for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
        ZipEntry entry = e.nextElement();
        try (InputStream in = zip.getInputStream(entry)) {
          names.add(entry.getName());
          contents.add(in.readAllBytes());
          methods.add(entry.getMethod());
        }
      }
    }
    // The table first: it tells how many types there are.
    shiftTable(ByteBuffer.wrap(contents.get(names.indexOf("resources.arsc"))).order(ByteOrder.LITTLE_ENDIAN));
    shiftXml(ByteBuffer.wrap(contents.get(names.indexOf("AndroidManifest.xml"))).order(ByteOrder.LITTLE_ENDIAN));
    try (OutputStream file = Files.newOutputStream(shifted); ZipOutputStream out = new ZipOutputStream(file)) {
      for (int i = 0; i < names.size(); i++) {
        byte[] data = contents.get(i);
        ZipEntry entry = new ZipEntry(names.get(i));
        entry.setMethod(methods.get(i));
        if (methods.get(i) == ZipEntry.STORED) {
          CRC32 crc = new CRC32();
          crc.update(data);
          entry.setSize(data.length);
          entry.setCompressedSize(data.length);
          entry.setCrc(crc.getValue());
        }
        out.putNextEntry(entry);
        out.write(data);
        out.closeEntry();
      }
    }
    Files.move(shifted, apk, StandardCopyOption.REPLACE_EXISTING);
  }

  /** Old type id to new: attr (1) goes last, every other type moves down by one. */
  private static int type(int id) {
    return id == 1 ? typeCount : id - 1;
  }

  private static int reference(int id) {
    if (id >>> 24 != 0x7f) return id;
    return (id & 0xff00ffff) | (type((id >>> 16) & 0xff) << 16);
  }

  /** Res_value: size (2), res0 (1), dataType (1), data (4). References and attributes move. */
  private static void value(ByteBuffer b, int at) {
    int dataType = b.get(at + 3) & 0xff;
    if (dataType == 1 || dataType == 2) b.putInt(at + 4, reference(b.getInt(at + 4)));
  }

  private static void shiftTable(ByteBuffer b) {
    int at = b.getShort(2) & 0xffff;
    while (at < b.limit()) {
      int chunkType = b.getShort(at) & 0xffff;
      int size = b.getInt(at + 4);
      if (chunkType == 0x0200 && b.getInt(at + 8) == 0x7f) shiftPackage(b, at, size);
      at += size;
    }
  }

  private static void shiftPackage(ByteBuffer b, int start, int size) {
    // ResTable_package: header (8), id (4), name (256), typeStrings (4), lastPublicType (4), ...
    int pool = start + b.getInt(start + 8 + 4 + 256);
    typeCount = b.getInt(pool + 8);
    int offsets = pool + (b.getShort(pool + 2) & 0xffff);
    int[] old = new int[typeCount];
    for (int i = 0; i < typeCount; i++) old[i] = b.getInt(offsets + i * 4);
    for (int i = 0; i < typeCount; i++) b.putInt(offsets + (type(i + 1) - 1) * 4, old[i]);
    int at = start + (b.getShort(start + 2) & 0xffff);
    while (at < start + size) {
      int chunkType = b.getShort(at) & 0xffff;
      int chunkSize = b.getInt(at + 4);
      if (chunkType == 0x0202 || chunkType == 0x0201) b.put(at + 8, (byte) type(b.get(at + 8) & 0xff));
      if (chunkType == 0x0201) shiftEntries(b, at);
      at += chunkSize;
    }
  }

  /** ResTable_type: header (8), id, flags, reserved (4), entryCount (4), entriesStart (4), config. */
  private static void shiftEntries(ByteBuffer b, int type) {
    int count = b.getInt(type + 12);
    int entries = type + b.getInt(type + 16);
    int offsets = type + (b.getShort(type + 2) & 0xffff);
    for (int i = 0; i < count; i++) {
      int offset = b.getInt(offsets + i * 4);
      if (offset == -1) continue;
      int entry = entries + offset;
      int entrySize = b.getShort(entry) & 0xffff;
      if ((b.getShort(entry + 2) & 0x0001) == 0) {
        value(b, entry + entrySize);
        continue;
      }
      // A bag: parent (4) and count (4), then ResTable_map items of a name (4) and a Res_value.
      b.putInt(entry + 8, reference(b.getInt(entry + 8)));
      int items = b.getInt(entry + 12);
      for (int j = 0; j < items; j++) {
        int map = entry + entrySize + j * 12;
        b.putInt(map, reference(b.getInt(map)));
        value(b, map + 4);
      }
    }
  }

  /** Binary XML: each START_ELEMENT's attributes carry a typed Res_value at offset 12. */
  private static void shiftXml(ByteBuffer b) {
    int at = b.getShort(2) & 0xffff;
    while (at < b.limit()) {
      int chunkType = b.getShort(at) & 0xffff;
      int size = b.getInt(at + 4);
      if (chunkType == 0x0102) {
        int ext = at + (b.getShort(at + 2) & 0xffff);
        int attributeStart = b.getShort(ext + 8) & 0xffff;
        int attributeSize = b.getShort(ext + 10) & 0xffff;
        int attributes = b.getShort(ext + 12) & 0xffff;
        for (int i = 0; i < attributes; i++) value(b, ext + attributeStart + i * attributeSize + 12);
      }
      at += size;
    }
  }
}
