/**
 * Three no-argument hooks: reset, update and paint.
 */
public interface Lifecycle {
	public void reset();
	public void update();
	public void paint();
}
