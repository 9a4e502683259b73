/**
 * Plain holder for the touch state of one key slot; fields are read and written directly, with no
 * checks.
 */
class TouchSlot
{
	boolean pressed;

	boolean released;

	boolean held;

	byte type;
}
