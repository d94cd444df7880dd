/**
 * Clips one triangle to the screen rectangle and, unless already done, to the near Z plane, then
 * passes each surviving piece to shader.fillTriangle. vertices is indexed [row][corner]. Row 0 is
 * X, 1 is Y, 2 is Z, and rows from 3 on are further per-corner values. Every row has three
 * corners.
 */
public class TriangleClipper {
    /**
     * Shared loop counter for the interpolation loops. Each split builds a new clipper, so nested
     * clipping never reuses this one.
     */
    public int coordIndex;
    public float[][] vertices;
    public ToolbarItem shader;
    /**
     * Column indices that play the roles of first, second and third corner. The clip routines swap
     * these roles, never the columns, so the array keeps its corner order.
     */
    public int firstIndex;
    public int secondIndex;
    public int thirdIndex;
    /**
     * Number of rows in vertices, not the number of corners, which is always three.
     */
    public int vertexCount;
    public int swapTemp;
    /**
     * Inclusive bounds: width - 1 and height - 1 are the last pixel column and row, for example
     * 319 for a width of 320.
     */
    public float maxX;
    public float maxY;
    public float minX;
    public float minY;
    public float nearZ;

    /**
     * Cases are tried in order. Two corners past the line are pulled onto it along their edges
     * toward the third. A single corner past it splits the triangle. Comparisons are strict, so
     * corners moved onto maxX are not caught again by later tests, and at most one case does work.
     */
    public final void clipAgainstMaxX() { // Clip triangle against maximum X boundary
        if (vertices[0][firstIndex] > maxX && vertices[0][secondIndex] > maxX) {
            moveEdgeToMaxX(); // Both first and second vertices violate, clip first edge
        }
        if (vertices[0][secondIndex] > maxX && vertices[0][thirdIndex] > maxX) {
            // Swapping first and third makes the offending pair first and second, with the
            // in-bounds corner as third, which is the layout moveEdgeToMaxX expects.
            swapTemp = thirdIndex;
            thirdIndex = firstIndex; // Swap indices to handle violation
            firstIndex = swapTemp;
            moveEdgeToMaxX(); // Both second and third vertices violate, clip edge
        }
        if (vertices[0][thirdIndex] > maxX && vertices[0][firstIndex] > maxX) {
            // Swapping second and third brings this pair to first and second.
            swapTemp = thirdIndex;
            thirdIndex = secondIndex; // Swap indices to handle violation
            secondIndex = swapTemp;
            moveEdgeToMaxX(); // Both first and third vertices violate, clip edge
        }
        if (vertices[0][firstIndex] > maxX) {
            splitEdgeAtMaxX(); // First vertex violates alone, split edge
        }
        if (vertices[0][secondIndex] > maxX) {
            // The lone corner past the line must be first for splitEdgeAtMaxX.
            swapTemp = secondIndex;
            secondIndex = firstIndex; // Swap indices
            firstIndex = swapTemp;
            splitEdgeAtMaxX();
        }
        if (vertices[0][thirdIndex] > maxX) {
            swapTemp = thirdIndex;
            thirdIndex = firstIndex; // Swap indices
            firstIndex = swapTemp;
            splitEdgeAtMaxX();
        }
    }

    /**
     * isActualRecursion is true for pieces made by a split. Those are already near-clipped and
     * projected, and their gradients are already in shader.gradients, so the near-plane stage is
     * skipped.
     */
    public TriangleClipper(ToolbarItem shader, float[][] vertices, boolean isActualRecursion) { // Constructor initializing clipper
        // Row count, so extra attributes are interpolated without this class knowing what they
        // are.
        vertexCount = vertices.length;
        this.vertices = vertices;
        this.firstIndex = 0;
        this.secondIndex = 1;
        this.thirdIndex = 2;
        this.shader = shader;
        this.maxX = shader.renderer.width - 1;
        this.maxY = shader.renderer.height - 1;
        this.minX = 0;
        this.minY = 0;
        this.nearZ = shader.renderer.aspectRatio - 10;
        // clipToNearPlane returns false when nothing is left or the projected triangle has zero
        // area. The whole 2D stage is then skipped.
        if (isActualRecursion || clipToNearPlane()) {
            // Quick reject only when all three corners are past the same edge. A triangle crossing
            // a screen corner still goes through the clips.
            if ((this.vertices[0][this.firstIndex] > this.maxX && this.vertices[0][this.secondIndex] > this.maxX && this.vertices[0][this.thirdIndex] > this.maxX) || (this.vertices[0][this.firstIndex] < this.minX && this.vertices[0][this.secondIndex] < this.minX && this.vertices[0][this.thirdIndex] < this.minX) || (this.vertices[1][this.firstIndex] > this.maxY && this.vertices[1][this.secondIndex] > this.maxY && this.vertices[1][this.thirdIndex] > this.maxY) || (this.vertices[1][this.firstIndex] < this.minY && this.vertices[1][this.secondIndex] < this.minY && this.vertices[1][this.thirdIndex] < this.minY)) {
                return; // All vertices outside X or Y bounds, triangle fully clipped
            }
            clipAgainstMinX();
            // X clipping moves corners in Y as well, so the Y reject is checked again before more
            // work.
            if ((this.vertices[1][this.firstIndex] > this.maxY && this.vertices[1][this.secondIndex] > this.maxY && this.vertices[1][this.thirdIndex] > this.maxY) || (this.vertices[1][this.firstIndex] < this.minY && this.vertices[1][this.secondIndex] < this.minY && this.vertices[1][this.thirdIndex] < this.minY)) {
                return; // All vertices outside Y bounds after X clipping, triangle fully clipped
            }
            clipAgainstMaxX();
            if ((this.vertices[1][this.firstIndex] > this.maxY && this.vertices[1][this.secondIndex] > this.maxY && this.vertices[1][this.thirdIndex] > this.maxY) || (this.vertices[1][this.firstIndex] < this.minY && this.vertices[1][this.secondIndex] < this.minY && this.vertices[1][this.thirdIndex] < this.minY)) {
                return; // All vertices outside Y bounds after second X clipping, triangle fully clipped
            }
            // No reject is needed between the Y clips: clipAgainstMinY only moves corners onto
            // minY, which is within maxY for any nonzero height.
            clipAgainstMinY();
            clipAgainstMaxY();
            // Called once for this piece. Pieces split off earlier were already drawn by their own
            // clipper inside the split call.
            shader.fillTriangle(this.vertices); // Render clipped triangle
        }
    }

    /**
     * Pulls first and second onto minX along their edges toward third. third must lie inside so
     * that the divisor is nonzero. Example: minX 0, x3 = 20, x1 = -20 gives scale (0 - 20) / (-20
     * - 20) = 0.5, so every other row of first becomes the edge midpoint.
     */
    public final void moveEdgeToMinX() { // Move vertices of an edge to minimum X boundary
        // The scale must be taken before row 0 of first is overwritten.
        float scale = (minX - vertices[0][thirdIndex]) / (vertices[0][firstIndex] - vertices[0][thirdIndex]); // Scale for first vertex
        vertices[0][firstIndex] = minX; // Set X to minimum boundary
        // Starts at row 1 because row 0 was set exactly to the bound.
        for (coordIndex = 1; coordIndex < vertexCount; coordIndex++) {
            vertices[coordIndex][firstIndex] = vertices[coordIndex][thirdIndex] + scale * (vertices[coordIndex][firstIndex] - vertices[coordIndex][thirdIndex]); // Interpolate other coordinates
        }
        scale = (minX - vertices[0][thirdIndex]) / (vertices[0][secondIndex] - vertices[0][thirdIndex]); // Scale for second vertex
        vertices[0][secondIndex] = minX; // Set X to minimum boundary
        for (coordIndex = 1; coordIndex < vertexCount; coordIndex++) {
            vertices[coordIndex][secondIndex] = vertices[coordIndex][thirdIndex] + scale * (vertices[coordIndex][secondIndex] - vertices[coordIndex][thirdIndex]); // Interpolate other coordinates
        }
    }

    /**
     * Same as moveEdgeToMinX, but for maxX. Example: maxX 319, x3 = 300, x1 = 340 gives scale 19 /
     * 40 = 0.475, so a Y of 50 against y3 = 10 becomes 10 + 0.475 * 40 = 29.
     */
    public final void moveEdgeToMaxX() { // Move vertices of an edge to maximum X boundary
        float scale = (maxX - vertices[0][thirdIndex]) / (vertices[0][firstIndex] - vertices[0][thirdIndex]); // Scale for first vertex
        vertices[0][firstIndex] = maxX; // Set X to maximum boundary
        for (coordIndex = 1; coordIndex < vertexCount; coordIndex++) {
            vertices[coordIndex][firstIndex] = vertices[coordIndex][thirdIndex] + scale * (vertices[coordIndex][firstIndex] - vertices[coordIndex][thirdIndex]); // Interpolate other coordinates
        }
        scale = (maxX - vertices[0][thirdIndex]) / (vertices[0][secondIndex] - vertices[0][thirdIndex]); // Scale for second vertex
        vertices[0][secondIndex] = maxX; // Set X to maximum boundary
        for (coordIndex = 1; coordIndex < vertexCount; coordIndex++) {
            vertices[coordIndex][secondIndex] = vertices[coordIndex][thirdIndex] + scale * (vertices[coordIndex][secondIndex] - vertices[coordIndex][thirdIndex]); // Interpolate other coordinates
        }
    }

    public final void clipAgainstMinY() { // Clip triangle against minimum Y boundary
        if (vertices[1][firstIndex] < minY && vertices[1][secondIndex] < minY) {
            moveEdgeToMinY(); // Both first and second vertices violate, clip edge
        }
        if (vertices[1][secondIndex] < minY && vertices[1][thirdIndex] < minY) {
            swapTemp = thirdIndex;
            thirdIndex = firstIndex; // Swap indices
            firstIndex = swapTemp;
            moveEdgeToMinY(); // Both second and third violate, clip edge
        }
        if (vertices[1][thirdIndex] < minY && vertices[1][firstIndex] < minY) {
            swapTemp = thirdIndex;
            thirdIndex = secondIndex; // Swap indices
            secondIndex = swapTemp;
            moveEdgeToMinY(); // Both first and third violate, clip edge
        }
        if (vertices[1][firstIndex] < minY) {
            splitEdgeAtMinY(); // First vertex violates alone, split edge
        }
        if (vertices[1][secondIndex] < minY) {
            swapTemp = secondIndex;
            secondIndex = firstIndex; // Swap indices
            firstIndex = swapTemp;
            splitEdgeAtMinY();
        }
        if (vertices[1][thirdIndex] < minY) {
            swapTemp = thirdIndex;
            thirdIndex = firstIndex; // Swap indices
            firstIndex = swapTemp;
            splitEdgeAtMinY();
        }
    }

    /**
     * Cuts off the lone corner first. The inside part is a quad made of the point on edge
     * first-second, second, third, and the point on edge first-third. This triangle becomes (cut
     * first, second, third). The other half, (cut first, second, new point), goes to a new
     * clipper.
     */
    public final void splitEdgeAtMinX() { // Split edge at minimum X boundary, create new triangle
        float[][] newVertices = new float[vertexCount][3]; // Storage for new triangle
        // Edge first-second is interpolated before first is overwritten below. Swapping these
        // blocks would interpolate from the moved corner.
        float scale = (minX - vertices[0][firstIndex]) / (vertices[0][secondIndex] - vertices[0][firstIndex]); // Scale for second vertex
        newVertices[0][2] = minX; // Set X of new vertex to minimum boundary
        for (coordIndex = 1; coordIndex < vertexCount; coordIndex++) {
            newVertices[coordIndex][2] = vertices[coordIndex][firstIndex] + scale * (vertices[coordIndex][secondIndex] - vertices[coordIndex][firstIndex]); // Interpolate other coordinates
        }
        scale = (minX - vertices[0][firstIndex]) / (vertices[0][thirdIndex] - vertices[0][firstIndex]); // Scale for third vertex
        vertices[0][firstIndex] = minX; // Set X of first vertex to minimum boundary
        for (coordIndex = 1; coordIndex < vertexCount; coordIndex++) {
            // Each row reads its own old value before writing it, so updating in place is correct.
            vertices[coordIndex][firstIndex] = vertices[coordIndex][firstIndex] + scale * (vertices[coordIndex][thirdIndex] - vertices[coordIndex][firstIndex]); // Interpolate other coordinates
        }
        // Column 0 takes first after it was moved, which gives the new triangle the shared cut
        // point.
        for (coordIndex = 0; coordIndex < vertexCount; coordIndex++) {
            newVertices[coordIndex][0] = vertices[coordIndex][firstIndex]; // Copy clipped vertex data
            newVertices[coordIndex][1] = vertices[coordIndex][secondIndex]; // Copy original vertex data
        }
        // The new piece starts over from minX with indices 0, 1 and 2. Constructing it draws it,
        // and nothing is kept.
        new TriangleClipper(shader, newVertices, true); // Check new triangle with clipper
    }

    /**
     * Mirror of splitEdgeAtMinX for maxX. The same order of steps applies.
     */
    public final void splitEdgeAtMaxX() { // Split edge at maximum X boundary, create new triangle
        float scale = (maxX - vertices[0][firstIndex]) / (vertices[0][secondIndex] - vertices[0][firstIndex]); // Scale for second vertex
        float[][] newVertices = new float[vertexCount][3]; // Storage for new triangle
        newVertices[0][2] = maxX; // Set X of new vertex to maximum boundary
        for (coordIndex = 1; coordIndex < vertexCount; coordIndex++) {
            newVertices[coordIndex][2] = vertices[coordIndex][firstIndex] + scale * (vertices[coordIndex][secondIndex] - vertices[coordIndex][firstIndex]); // Interpolate other coordinates
        }
        scale = (maxX - vertices[0][firstIndex]) / (vertices[0][thirdIndex] - vertices[0][firstIndex]); // Scale for third vertex
        vertices[0][firstIndex] = maxX; // Set X of first vertex to maximum boundary
        for (coordIndex = 1; coordIndex < vertexCount; coordIndex++) {
            vertices[coordIndex][firstIndex] = vertices[coordIndex][firstIndex] + scale * (vertices[coordIndex][thirdIndex] - vertices[coordIndex][firstIndex]); // Interpolate other coordinates
        }
        for (coordIndex = 0; coordIndex < vertexCount; coordIndex++) {
            newVertices[coordIndex][0] = vertices[coordIndex][firstIndex]; // Copy clipped vertex data
            newVertices[coordIndex][1] = vertices[coordIndex][secondIndex]; // Copy original vertex data
        }
        new TriangleClipper(shader, newVertices, true); // Check new triangle with clipper
    }

    /**
     * Like moveEdgeToMinX but on Y: row 1 is set to the bound, row 0 is interpolated explicitly,
     * and the loop starts at row 2.
     */
    public final void moveEdgeToMinY() { // Move vertices of an edge to minimum Y boundary
        float scale = (minY - vertices[1][thirdIndex]) / (vertices[1][firstIndex] - vertices[1][thirdIndex]); // Scale for first vertex
        vertices[1][firstIndex] = minY; // Set Y to minimum boundary
        vertices[0][firstIndex] = vertices[0][thirdIndex] + scale * (vertices[0][firstIndex] - vertices[0][thirdIndex]); // Interpolate X
        for (coordIndex = 2; coordIndex < vertexCount; coordIndex++) {
            vertices[coordIndex][firstIndex] = vertices[coordIndex][thirdIndex] + scale * (vertices[coordIndex][firstIndex] - vertices[coordIndex][thirdIndex]); // Interpolate other coordinates
        }
        scale = (minY - vertices[1][thirdIndex]) / (vertices[1][secondIndex] - vertices[1][thirdIndex]); // Scale for second vertex
        vertices[1][secondIndex] = minY; // Set Y to minimum boundary
        vertices[0][secondIndex] = vertices[0][thirdIndex] + scale * (vertices[0][secondIndex] - vertices[0][thirdIndex]); // Interpolate X
        for (coordIndex = 2; coordIndex < vertexCount; coordIndex++) {
            vertices[coordIndex][secondIndex] = vertices[coordIndex][thirdIndex] + scale * (vertices[coordIndex][secondIndex] - vertices[coordIndex][thirdIndex]); // Interpolate other coordinates
        }
    }

    public final void moveEdgeToMaxY() { // Move vertices of an edge to maximum Y boundary
        float scale = (maxY - vertices[1][thirdIndex]) / (vertices[1][firstIndex] - vertices[1][thirdIndex]); // Scale for first vertex
        vertices[1][firstIndex] = maxY; // Set Y to maximum boundary
        vertices[0][firstIndex] = vertices[0][thirdIndex] + scale * (vertices[0][firstIndex] - vertices[0][thirdIndex]); // Interpolate X
        for (coordIndex = 2; coordIndex < vertexCount; coordIndex++) {
            vertices[coordIndex][firstIndex] = vertices[coordIndex][thirdIndex] + scale * (vertices[coordIndex][firstIndex] - vertices[coordIndex][thirdIndex]); // Interpolate other coordinates
        }
        scale = (maxY - vertices[1][thirdIndex]) / (vertices[1][secondIndex] - vertices[1][thirdIndex]); // Scale for second vertex
        vertices[1][secondIndex] = maxY; // Set Y to maximum boundary
        vertices[0][secondIndex] = vertices[0][thirdIndex] + scale * (vertices[0][secondIndex] - vertices[0][thirdIndex]); // Interpolate X
        for (coordIndex = 2; coordIndex < vertexCount; coordIndex++) {
            vertices[coordIndex][secondIndex] = vertices[coordIndex][thirdIndex] + scale * (vertices[coordIndex][secondIndex] - vertices[coordIndex][thirdIndex]); // Interpolate other coordinates
        }
    }

    /**
     * Same case order and swaps as clipAgainstMaxX, tested on row 1.
     */
    public final void clipAgainstMaxY() { // Clip triangle against maximum Y boundary
        if (vertices[1][firstIndex] > maxY && vertices[1][secondIndex] > maxY) {
            moveEdgeToMaxY(); // Both first and second vertices violate, clip edge
        }
        if (vertices[1][secondIndex] > maxY && vertices[1][thirdIndex] > maxY) {
            swapTemp = thirdIndex;
            thirdIndex = firstIndex; // Swap indices
            firstIndex = swapTemp;
            moveEdgeToMaxY(); // Both second and third violate, clip edge
        }
        if (vertices[1][thirdIndex] > maxY && vertices[1][firstIndex] > maxY) {
            swapTemp = thirdIndex;
            thirdIndex = secondIndex; // Swap indices
            secondIndex = swapTemp;
            moveEdgeToMaxY(); // Both first and third violate, clip edge
        }
        if (vertices[1][firstIndex] > maxY) {
            splitEdgeAtMaxY(); // First vertex violates alone, split edge
        }
        if (vertices[1][secondIndex] > maxY) {
            swapTemp = secondIndex;
            secondIndex = firstIndex; // Swap indices
            firstIndex = swapTemp;
            splitEdgeAtMaxY();
        }
        if (vertices[1][thirdIndex] > maxY) {
            swapTemp = thirdIndex;
            thirdIndex = firstIndex; // Swap indices
            firstIndex = swapTemp;
            splitEdgeAtMaxY();
        }
    }

    /**
     * Z version: rows 0 and 1 are interpolated, row 2 is set to nearZ, and the loop starts at row
     * 3. It runs before projection in clipToNearPlane.
     */
    public final void moveEdgeToNearZ() { // Move vertices of an edge to near Z boundary
        float scale = (nearZ - vertices[2][thirdIndex]) / (vertices[2][firstIndex] - vertices[2][thirdIndex]); // Scale for first vertex
        vertices[0][firstIndex] = vertices[0][thirdIndex] + scale * (vertices[0][firstIndex] - vertices[0][thirdIndex]); // Interpolate X
        vertices[1][firstIndex] = vertices[1][thirdIndex] + scale * (vertices[1][firstIndex] - vertices[1][thirdIndex]); // Interpolate Y
        vertices[2][firstIndex] = nearZ; // Set Z to near boundary
        for (coordIndex = 3; coordIndex < vertexCount; coordIndex++) {
            vertices[coordIndex][firstIndex] = vertices[coordIndex][thirdIndex] + scale * (vertices[coordIndex][firstIndex] - vertices[coordIndex][thirdIndex]); // Interpolate other coordinates
        }
        scale = (nearZ - vertices[2][thirdIndex]) / (vertices[2][secondIndex] - vertices[2][thirdIndex]); // Scale for second vertex
        vertices[0][secondIndex] = vertices[0][thirdIndex] + scale * (vertices[0][secondIndex] - vertices[0][thirdIndex]); // Interpolate X
        vertices[1][secondIndex] = vertices[1][thirdIndex] + scale * (vertices[1][secondIndex] - vertices[1][thirdIndex]); // Interpolate Y
        vertices[2][secondIndex] = nearZ; // Set Z to near boundary
        for (coordIndex = 3; coordIndex < vertexCount; coordIndex++) {
            vertices[coordIndex][secondIndex] = vertices[coordIndex][thirdIndex] + scale * (vertices[coordIndex][secondIndex] - vertices[coordIndex][thirdIndex]); // Interpolate other coordinates
        }
    }

    public final void clipAgainstMinX() { // Clip triangle against minimum X boundary
        if (vertices[0][firstIndex] < minX && vertices[0][secondIndex] < minX) {
            moveEdgeToMinX(); // Both first and second vertices violate, clip edge
        }
        if (vertices[0][secondIndex] < minX && vertices[0][thirdIndex] < minX) {
            swapTemp = thirdIndex;
            thirdIndex = firstIndex; // Swap indices
            firstIndex = swapTemp;
            moveEdgeToMinX(); // Both second and third vertices violate, clip edge
        }
        if (vertices[0][thirdIndex] < minX && vertices[0][firstIndex] < minX) {
            swapTemp = thirdIndex;
            thirdIndex = secondIndex; // Swap indices
            secondIndex = swapTemp;
            moveEdgeToMinX(); // Both first and third vertices violate, clip edge
        }
        if (vertices[0][firstIndex] < minX) {
            splitEdgeAtMinX(); // First vertex violates alone, split edge
        }
        if (vertices[0][secondIndex] < minX) {
            swapTemp = secondIndex;
            secondIndex = firstIndex; // Swap indices
            firstIndex = swapTemp;
            splitEdgeAtMinX();
        }
        if (vertices[0][thirdIndex] < minX) {
            swapTemp = thirdIndex;
            thirdIndex = firstIndex; // Swap indices
            firstIndex = swapTemp;
            splitEdgeAtMinX();
        }
    }

    /**
     * Mirror of splitEdgeAtMinX on row 1, with row 0 interpolated explicitly.
     */
    public final void splitEdgeAtMinY() { // Split edge at minimum Y boundary, create new triangle
        float scale = (minY - vertices[1][firstIndex]) / (vertices[1][secondIndex] - vertices[1][firstIndex]); // Scale for second vertex
        float[][] newVertices = new float[vertexCount][3]; // Storage for new triangle
        newVertices[1][2] = minY; // Set Y of new vertex to minimum boundary
        newVertices[0][2] = vertices[0][firstIndex] + scale * (vertices[0][secondIndex] - vertices[0][firstIndex]); // Interpolate X
        for (coordIndex = 2; coordIndex < vertexCount; coordIndex++) {
            newVertices[coordIndex][2] = vertices[coordIndex][firstIndex] + scale * (vertices[coordIndex][secondIndex] - vertices[coordIndex][firstIndex]); // Interpolate other coordinates
        }
        scale = (minY - vertices[1][firstIndex]) / (vertices[1][thirdIndex] - vertices[1][firstIndex]); // Scale for third vertex
        vertices[1][firstIndex] = minY; // Set Y of first vertex to minimum boundary
        vertices[0][firstIndex] = vertices[0][firstIndex] + scale * (vertices[0][thirdIndex] - vertices[0][firstIndex]); // Interpolate X
        for (coordIndex = 2; coordIndex < vertexCount; coordIndex++) {
            vertices[coordIndex][firstIndex] = vertices[coordIndex][firstIndex] + scale * (vertices[coordIndex][thirdIndex] - vertices[coordIndex][firstIndex]); // Interpolate other coordinates
        }
        for (coordIndex = 0; coordIndex < vertexCount; coordIndex++) {
            newVertices[coordIndex][0] = vertices[coordIndex][firstIndex]; // Copy clipped vertex data
            newVertices[coordIndex][1] = vertices[coordIndex][secondIndex]; // Copy original vertex data
        }
        new TriangleClipper(shader, newVertices, true); // Check new triangle with clipper
    }

    public final void splitEdgeAtMaxY() { // Split edge at maximum Y boundary, create new triangle
        float scale = (maxY - vertices[1][firstIndex]) / (vertices[1][secondIndex] - vertices[1][firstIndex]); // Scale for second vertex
        float[][] newVertices = new float[vertexCount][3]; // Storage for new triangle
        newVertices[1][2] = maxY; // Set Y of new vertex to maximum boundary
        newVertices[0][2] = vertices[0][firstIndex] + scale * (vertices[0][secondIndex] - vertices[0][firstIndex]); // Interpolate X
        for (coordIndex = 2; coordIndex < vertexCount; coordIndex++) {
            newVertices[coordIndex][2] = vertices[coordIndex][firstIndex] + scale * (vertices[coordIndex][secondIndex] - vertices[coordIndex][firstIndex]); // Interpolate other coordinates
        }
        scale = (maxY - vertices[1][firstIndex]) / (vertices[1][thirdIndex] - vertices[1][firstIndex]); // Scale for third vertex
        vertices[1][firstIndex] = maxY; // Set Y of first vertex to maximum boundary
        vertices[0][firstIndex] = vertices[0][firstIndex] + scale * (vertices[0][thirdIndex] - vertices[0][firstIndex]); // Interpolate X
        for (coordIndex = 2; coordIndex < vertexCount; coordIndex++) {
            vertices[coordIndex][firstIndex] = vertices[coordIndex][firstIndex] + scale * (vertices[coordIndex][thirdIndex] - vertices[coordIndex][firstIndex]); // Interpolate other coordinates
        }
        for (coordIndex = 0; coordIndex < vertexCount; coordIndex++) {
            newVertices[coordIndex][0] = vertices[coordIndex][firstIndex]; // Copy clipped vertex data
            newVertices[coordIndex][1] = vertices[coordIndex][secondIndex]; // Copy original vertex data
        }
        new TriangleClipper(shader, newVertices, true); // Check new triangle with clipper
    }

    /**
     * first is the lone corner at or beyond nearZ. The new triangle is (point on edge
     * second-first, cut first, second), and this one becomes (cut first, second, third). Together
     * they cover the quad left in front of the plane.
     */
    public final void splitEdgeAtNearZ() { // Split edge at near Z boundary, create new triangle
        float[][] newVertices = new float[vertexCount][3]; // Storage for new triangle
        // Interpolates from second toward first, so scale is the fraction measured from second.
        float scale = (nearZ - vertices[2][secondIndex]) / (vertices[2][firstIndex] - vertices[2][secondIndex]); // Scale for second vertex
        newVertices[0][0] = vertices[0][secondIndex] + scale * (vertices[0][firstIndex] - vertices[0][secondIndex]); // Interpolate X
        newVertices[1][0] = vertices[1][secondIndex] + scale * (vertices[1][firstIndex] - vertices[1][secondIndex]); // Interpolate Y
        newVertices[2][0] = nearZ; // Set Z of new vertex to near boundary
        for (coordIndex = 3; coordIndex < vertexCount; coordIndex++) {
            newVertices[coordIndex][0] = vertices[coordIndex][secondIndex] + scale * (vertices[coordIndex][firstIndex] - vertices[coordIndex][secondIndex]); // Interpolate other coordinates
        }
        // Column 2 copies second unchanged.
        for (coordIndex = 0; coordIndex < vertexCount; coordIndex++) {
            newVertices[coordIndex][2] = vertices[coordIndex][secondIndex]; // Copy clipped vertex data
        }
        // Taken while first still has its original Z. The new corner above is already finished, so
        // overwriting first now is harmless.
        scale = (nearZ - vertices[2][thirdIndex]) / (vertices[2][firstIndex] - vertices[2][thirdIndex]); // Scale for third vertex
        vertices[0][firstIndex] = vertices[0][thirdIndex] + scale * (vertices[0][firstIndex] - vertices[0][thirdIndex]); // Interpolate X
        vertices[1][firstIndex] = vertices[1][thirdIndex] + scale * (vertices[1][firstIndex] - vertices[1][thirdIndex]); // Interpolate Y
        vertices[2][firstIndex] = nearZ; // Set Z of first vertex to near boundary
        for (coordIndex = 3; coordIndex < vertexCount; coordIndex++) {
            vertices[coordIndex][firstIndex] = vertices[coordIndex][thirdIndex] + scale * (vertices[coordIndex][firstIndex] - vertices[coordIndex][thirdIndex]); // Interpolate other coordinates
        }
        for (coordIndex = 0; coordIndex < vertexCount; coordIndex++) {
            newVertices[coordIndex][1] = vertices[coordIndex][firstIndex]; // Copy clipped vertex data
        }

        // Projected here because the recursive clipper below skips the near-plane stage and its
        // projection.
        shader.renderer.projectVerticesColumns(newVertices); // Project clipped vertices

        double determinant = (newVertices[0][0] - newVertices[0][2]) * (newVertices[1][1] - newVertices[1][2]) - (newVertices[0][1] - newVertices[0][2]) * (newVertices[1][0] - newVertices[1][2]); // Determinant of the projected triangle
        // Zero area after projection drops only this piece. The current triangle still continues
        // in clipToNearPlane.
        if (determinant == 0) {
            return; // Avoid div by 0
        }
        // 65536 makes the gradients 16.16 fixed point. Example: determinant 100, a difference of
        // 10 at corner 0 with yDelta1 = 10, and none at corner 1 give 100 * 655.36 = 65536, one
        // unit per pixel in X.
        double invDet = (1.0 / determinant) * 65536.0f; // Fixed-point inverse determinant
        float yDelta1 = newVertices[1][1] - newVertices[1][2];
        float yDelta2 = newVertices[1][0] - newVertices[1][2];
        // Entry i - 2 is the change of row i per unit of projected X, by Cramer's rule, for rows 2
        // and up.
        for (int i = 2; i < newVertices.length; i++) { // Fixed-point gradient of each remaining attribute
            shader.gradients[i - 2] = (int) ((((newVertices[i][0] - newVertices[i][2]) * yDelta1) - ((newVertices[i][1] - newVertices[i][2]) * yDelta2)) * invDet);
        }
        // The gradients just written are used by this clipper's fillTriangle calls before
        // clipToNearPlane overwrites gradients for the current triangle.
        new TriangleClipper(shader, newVertices, true); // Check new triangle with clipper
    }

    /**
     * The kept side is Z below nearZ. A corner exactly at nearZ counts as outside. Returns true
     * only when the remaining triangle is projected, has nonzero area, and has its gradients in
     * shader.gradients.
     */
    public final boolean clipToNearPlane() { // Clip triangle against near Z boundary
        if (!(vertices[2][firstIndex] < nearZ) && !(vertices[2][secondIndex] < nearZ) && !(vertices[2][thirdIndex] < nearZ)) {
            return false; // All vertices violate Z boundary, nothing to draw
        }
        if (vertices[2][firstIndex] >= nearZ) {
            if (vertices[2][secondIndex] >= nearZ) {
                moveEdgeToNearZ(); // Both first and second vertices violate, clip edge
            } else if (vertices[2][thirdIndex] >= nearZ) {
                // Swapping second and third puts the outside pair at first and second, as
                // moveEdgeToNearZ expects.
                swapTemp = secondIndex;
                secondIndex = thirdIndex; // Swap indices
                thirdIndex = swapTemp;
                moveEdgeToNearZ(); // Both first and third vertices violate, clip edge
            } else {
                splitEdgeAtNearZ(); // First vertex violates alone, split edge
            }
        } else if (vertices[2][secondIndex] >= nearZ) {
            if (vertices[2][thirdIndex] >= nearZ) {
                // Swapping first and third does the same for the pair second and third.
                swapTemp = firstIndex;
                firstIndex = thirdIndex; // Swap indices
                thirdIndex = swapTemp;
                moveEdgeToNearZ(); // Both second and third vertices violate, clip edge
            } else {
                // The lone outside corner must be first for splitEdgeAtNearZ.
                swapTemp = secondIndex;
                secondIndex = firstIndex; // Swap indices
                firstIndex = swapTemp;
                splitEdgeAtNearZ(); // Second vertex violates alone, split edge
            }
        } else if (vertices[2][thirdIndex] >= nearZ) {
            swapTemp = firstIndex;
            firstIndex = thirdIndex; // Swap indices
            thirdIndex = swapTemp;
            splitEdgeAtNearZ(); // Third vertex violates alone, split edge
        }

        // Runs only after clipping, so every corner projected here lies on the kept side of nearZ.
        shader.renderer.projectVerticesColumns(vertices); // Project clipped vertices

        // The 2D clips later interpolate linearly in screen space, so every piece cut from this
        // triangle lies in the same plane and these gradients stay valid for all of them.
        double determinant = (vertices[0][0] - vertices[0][2]) * (vertices[1][1] - vertices[1][2]) - (vertices[0][1] - vertices[0][2]) * (vertices[1][0] - vertices[1][2]); // Determinant of the projected triangle
        if (determinant == 0) {
            return false; // Avoid div by 0
        }
        double invDet = (1.0 / determinant) * 65536.0f; // Fixed-point inverse determinant
        float yDelta1 = vertices[1][1] - vertices[1][2];
        float yDelta2 = vertices[1][0] - vertices[1][2];
        for (int i = 2; i < vertices.length; i++) { // Fixed-point gradient of each remaining attribute
            shader.gradients[i - 2] = (int) ((((vertices[i][0] - vertices[i][2]) * yDelta1) - ((vertices[i][1] - vertices[i][2]) * yDelta2)) * invDet);
        }
        return true; // Triangle clipped successfully
    }
}
