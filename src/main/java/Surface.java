public class Surface extends Element {
   public static int DIRECTIONAL = 1;
   public static int POINT = 2;
   // The kind of the default light that Scene.ensureLight puts at the eye: a point light.
   public static int DEFAULT_TYPE = POINT;
   public float[] transformed;
   public boolean visible = true;
   public float[] localPosition;
   public TransformGroup parent = null;
   public float[] color;
   public boolean skipTransform = false;
   public String name;
   public int type = DIRECTIONAL;

   /**
    * Only the first parent passed is kept, and later arguments are ignored.
    */
   public final void transform(TransformGroup parent) {
      if (this.parent == null) {
         this.parent = parent;
      }
      if (skipTransform) {
         // Aliases localPosition, so changes to either array show in both.
         transformed = localPosition;
      } else if (type == POINT) {
         transformed = Renderer3D.transformPoint(
            localPosition, this.parent.transformMatrix);
      } else {
         // A directional light rotates the vector and normalises it in place.
         transformed = Renderer3D.transformPoint(
            localPosition, this.parent.rotationMatrix);
         Renderer3D.normalizeVector(transformed);
      }
   }

   public final String toString() {
      return name;
   }

   /**
    * The implicit super() leaves the inherited index at 0.
    */
   public Surface(int type) {
      this.type = type;
   }
}
