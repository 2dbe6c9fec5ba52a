/*
 * Provides small reflection helpers: create an instance through the public no-argument
 * constructor, get an object's class (returning null for null), and read a public static int field
 * by name.
 */
package app.clinical;

import java.lang.reflect.Field;

public class ReflectionUtils
{
	public static Object newInstanceOf(Class cls) throws Throwable
	{
		return cls.getConstructor().newInstance();
	}

	public static Class classOf(Object instance)
	{
		if (instance == null)
			return null;

		return instance.getClass();
	}

	public static int getStaticIntField(Class<?> itemClass, String fieldname)
	{
		Field fields[] = itemClass.getFields();
		for (int index = 0; index < fields.length; index++ )
		{
			Field field = fields[index];
			if (field.getName().equals(fieldname))
			{
				try
				{
					Object value = field.getInt(null);
					return (Integer) value;
				}
				catch (IllegalAccessException e)
				{
					Logger.log("Error accesing field: " + fieldname);
					Logger.logError(e);
				}
			}
		}
		// Also returned when reading the field fails with IllegalAccessException.
		return -1;
	}
}
