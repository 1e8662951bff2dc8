// Stand-in for the Paper API: an ObjectOutputStream that writes ConfigurationSerializable objects (item
// stacks, item meta) as their serialized maps.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import org.bukkit.configuration.serialization.ConfigurationSerializable;

public class BukkitObjectOutputStream extends ObjectOutputStream {
    public BukkitObjectOutputStream(OutputStream out) throws IOException {
        super(out);
        enableReplaceObject(true);
    }

    @Override
    protected Object replaceObject(Object obj) throws IOException {
        if (obj instanceof ConfigurationSerializable cs && !(obj instanceof java.io.Serializable)) {
            return Wrapper.newWrapper(cs);
        }
        return super.replaceObject(obj);
    }
}
