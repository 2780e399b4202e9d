package portinglib;

/**
 * The drawing surface under the name GameCanvas uses; it is the Renderer.
 */
public class Graphics extends Renderer {
}
