/*
 * Stores graph property values as Java serialization with a length prefix. write serializes the
 * value into a byte array and then puts the int count followed by the bytes. read takes the count,
 * reads that many bytes and deserializes them through the nested stream, which resolves classes
 * with this class's loader and replaces the unit ONE with the shared instance. A failure in either
 * direction is logged and rethrown as IllegalArgumentException.
 */
package org.prisavel.cuttingboard.io.database.utility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.lang.invoke.MethodHandles;
import java.text.MessageFormat;

import org.janusgraph.core.attribute.AttributeSerializer;
import org.janusgraph.diskstorage.ScanBuffer;
import org.janusgraph.diskstorage.WriteBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.units.indriya.AbstractUnit;

/**
 * Attribute serializer for the application's property values (registered for each custom attribute class
 * by DbGraphIf.open()): a value is stored as its Java serialization, preceded by the byte count.
 */
public class AppSerializer implements AttributeSerializer<Object> {

	private static final Class<AppSerializer> class_c = (Class<AppSerializer>) MethodHandles.lookup().lookupClass();
	public static final String managedName_c = class_c.getName();
	private static final Logger logger_c = LoggerFactory.getLogger(class_c);

	/**
	 * Object input stream resolving classes with the application's class loader.
	 */
	private static class AppObjectInputStream extends ObjectInputStream {

		AppObjectInputStream(final InputStream in) throws IOException {
			super(in);
			// Without this call ObjectInputStream never invokes resolveObject, so the ONE
			// replacement below would not run.
			enableResolveObject(true);
		}

		// the dimensionless unit ONE comes back as a copy without its name: use the shared one
		@Override
		protected Object resolveObject(final Object obj) throws IOException {
			return AbstractUnit.ONE.equals(obj) ? AbstractUnit.ONE : obj;
		}

		@Override
		protected Class<?> resolveClass(final ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			try {
				// Resolves the class without initializing it, using the loader that loaded this
				// serializer; if that loader can't find the class, the default resolution of
				// ObjectInputStream is tried.
				return Class.forName(desc.getName(), false, class_c.getClassLoader());
			} catch (ClassNotFoundException e) {
				return super.resolveClass(desc);
			}
		}
	}

	public AppSerializer() {
	}

	@Override
	public Object read(final ScanBuffer buffer) {
		// The int prefix must be read before the bytes, in the same order write puts them.
		final int length = buffer.getInt();
		final byte[] bytes = buffer.getBytes(length);
		try (ObjectInputStream in = new AppObjectInputStream(new ByteArrayInputStream(bytes))) {
			return in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			if (logger_c.isErrorEnabled()) logger_c.error("Unable to deserialize a property value ({} bytes): {}", length, e.toString());
			throw new IllegalArgumentException("Unable to deserialize a property value", e);
		}
	}

	@Override
	public void write(final WriteBuffer buffer, final Object attribute) {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(attribute);
		} catch (IOException e) {
			if (logger_c.isErrorEnabled()) logger_c.error("Unable to serialize a property value of {}: {}", attribute.getClass().getName(), e.toString());
			throw new IllegalArgumentException("Unable to serialize a property value of " + attribute.getClass().getName(), e);
		}
		// The bytes are taken only after the try block, because closing the ObjectOutputStream
		// there flushes its buffered output.
		final byte[] data = bytes.toByteArray();
		buffer.putInt(data.length);
		buffer.putBytes(data);
	}

	@Override
	public void verifyAttribute(final Object value) {
		// Rejecting values that are not Serializable here stops them before write, where
		// ObjectOutputStream would fail on them.
		if (!(value instanceof Serializable)) {
			throw new IllegalArgumentException(MessageFormat.format("Property value of {0} is not serializable", value.getClass().getName()));
		}
	}
}
