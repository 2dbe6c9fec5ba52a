package app.clinical;

public interface BinarySerializable
{
}
