/**
 * Holds one input event's type, phase, id, coordinates and time.
 */
class InputEvent
{
	byte type;

	byte phase;

	byte id;

    short x;
    
    short y;
    
    int time;
}
