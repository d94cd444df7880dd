public class Surface extends Element {
   public static int MODE_FLAT = 1;
   public static int MODE_GOURAUD = 2;
   // The kind of the default light that Scene.ensureLight puts at the eye: a point light.
   public static int DEFAULT_TYPE = MODE_GOURAUD;
   public float[] transformed;
   public boolean visible = true;
   public float[] localPosition;
   public TransformGroup camera = null;
   public float[] origin;
   public boolean skipTransform = false;
   public String name;
   public int mode = MODE_FLAT;

   /**
    * Only the first camera passed is kept, and later arguments are ignored.
    */
   public final void transform(TransformGroup camera) {
      if (this.camera == null) {
         this.camera = camera;
      }
      if (skipTransform) {
         // Aliases localPosition, so changes to either array show in both.
         transformed = localPosition;
      } else if (mode == MODE_GOURAUD) {
         transformed = Renderer3D.transformPoint(
            localPosition, this.camera.transformMatrix);
      } else {
         // Flat mode rotates the vector and normalises it in place.
         transformed = Renderer3D.transformPoint(
            localPosition, this.camera.rotationMatrix);
         Renderer3D.normalizeVector(transformed);
      }
   }

   public final String toString() {
      return name;
   }

   /**
    * The implicit super() leaves the inherited index at 0.
    */
   public Surface(int n) {
      this.mode = n;
   }
}
