package pwgk;

import java.text.DecimalFormat;

// This class can store and manipulate two-dimensional points and vectors.

public class gkCoord implements Cloneable {

   protected double x, y;

   // Frequently needed coord: the zero vector.
   public static final gkCoord zero = new gkCoord(0, 0);

   //-------------------------------------------------------------------
   // Constructors.
   //-------------------------------------------------------------------

   public gkCoord(double x, double y) {
      this.x = x;

      this.y = y;
   }

   public gkCoord() {
      x = 0;

      y = 0;
   }

   public gkCoord(gkCoord other) {
      this.x = other.x;

      this.y = other.y;
   }

   //-------------------------------------------------------------------
   // Static methods.
   //-------------------------------------------------------------------

   // Convert polar/radian form to rectangle/rect form.

   static public gkCoord polar(double magnitude, double radians) {
      double x = magnitude * Math.cos(radians);

      double y = magnitude * Math.sin(radians);

      return new gkCoord(x, y);
   }

   //-------------------------------------------------------------------
   // Accessor methods: these allow you to get info from a gkCoord.
   //-------------------------------------------------------------------

   // Return the normal (perpendicular) vector of this one.

   public gkCoord get_normal() {
      // Rotates 90 degrees counterclockwise in a y-up frame: (3,4) becomes (-4,3). The magnitude
      // is unchanged.
      return new gkCoord(-y, x);
   }

   // Return the X component of the vector in rectangular form.

   public double get_x() {
      return x;
   }

   // Return the Y component of the vector in rectangular form.

   public double get_y() {
      return y;
   }

   // Return the angle of the vector in radians.

   public double get_radians() {
      // atan2 returns a value in (-pi, pi] and gives 0 for the zero vector, so zero has no
      // meaningful direction.
      return Math.atan2(y, x);
   }

   // Return the magnitude (length) of the vector.

   public double get_magnitude() {
      return Math.sqrt(x * x + y * y);
   }

   // Return true if the vector is exactly equal to the other vector.

   public boolean equals(gkCoord other) {
      // Compares the components with ==, so a coord holding NaN is never equal to anything, itself
      // included, and 0.0 equals -0.0.
      return x == other.x && y == other.y;
   }

   // Return true if the vector is within the specified number of units
   // from the other vector.

   public boolean equals(gkCoord other, double tolerance) {
      if (distance_to(other) <= tolerance) return true;

      else return false;
   }

   // Return how far this vector is from the other vector.

   public double distance_to(gkCoord other) {
      double dx = this.x - other.x;

      double dy = this.y - other.y;

      return Math.sqrt(dx * dx + dy * dy);
   }

   //-------------------------------------------------------------------
   // Non-mutator methods: these perform operations on gkCoords
   // and return the result in a new gkCoord object.
   //-------------------------------------------------------------------

   public gkCoord plus(gkCoord other) {
      return new gkCoord(this.x + other.x, this.y + other.y);
   }

   public gkCoord minus(gkCoord other) {
      return new gkCoord(this.x - other.x, this.y - other.y);
   }

   // Component-by-component multiply.

   public gkCoord times(gkCoord other) {
      return new gkCoord(this.x * other.x, this.y * other.y);
   }

   // Scalar multiply.

   public gkCoord times(double scalar) {
      return new gkCoord(this.x * scalar, this.y * scalar);
   }

   public gkCoord divided_by(gkCoord other) {
      // Divides component by component. A zero component in the divisor gives Infinity or NaN
      // rather than throwing.
      return new gkCoord(this.x / other.x, this.y / other.y);
   }

   public gkCoord divided_by(double scalar) {
      return new gkCoord(this.x / scalar, this.y / scalar);
   }

   //====================================================================

   public gkCoord rotated_by_radians(double angle_radians) {
      // Going through polar form costs precision: rotating (1,0) by pi/2 gives a tiny nonzero x
      // rather than an exact 0.
      double r = this.get_magnitude();

      return polar(r, this.get_radians() + angle_radians);
   }

   //====================================================================

   public gkCoord rotated_by_degrees(double angle_degrees) {
     return rotated_by_radians(Math.toRadians(angle_degrees));
   }

   public gkCoord negative() {
      return new gkCoord(-this.x, -this.y);
   }

   //-------------------------------------------------------------------
   // Additional non-mutator methods.
   //-------------------------------------------------------------------

   public double dot(gkCoord other) {
      // The component-wise product summed is x1*x2 + y1*y2. For example, (1,2)·(3,4) = 3 + 8 = 11.
      gkCoord times_other = this.times(other);

      return times_other.get_x() + times_other.get_y();
   }

   public double cross(gkCoord other) {
      // The z component of the 3D cross product. For example, (1,0)x(0,1) = 1. The result is
      // positive when other lies counterclockwise of this.
      return this.x * other.y - other.x * this.y;
   }

   // Component-by-component modulo.

   public gkCoord mod(gkCoord other) {
      // mod_non_neg is applied to each axis on its own, for example to wrap a position into a box
      // of size other.
      return new gkCoord(gkMath.mod_non_neg(x, other.x),
                         gkMath.mod_non_neg(y, other.y));
   }

   public gkCoord mod(double other) {
      return new gkCoord(gkMath.mod_non_neg(x, other),
                         gkMath.mod_non_neg(y, other));
   }

   //-------------------------------------------------------------------

   public Object clone() {
      // Builds a fresh gkCoord, so the clone shares no state with this one.
      return new gkCoord(x, y);
   }

   //-------------------------------------------------------------------

   public String toString() {
      DecimalFormat d = new DecimalFormat("#.##");

      return "(" + d.format(x) + "," + d.format(y) + ")";
   }

   //===================================================================
   // Mutator: a separate class that can change a gkCoord's internal
   // values and perform operations on that gkCoord. To get a
   // Mutator for a gkCoord, call gkCoord.get_mutator().
   //===================================================================

   public class Mutator {

      public void set(gkCoord other) {
         x = other.x;

         y = other.y;
      }

      //================================================================

      public void set(double x, double y) {
         gkCoord.this.x = x;

         gkCoord.this.y = y;
      }

      //================================================================

      public void set_by_rect(double x, double y) {
         gkCoord.this.x = x;

         gkCoord.this.y = y;
      }

      //================================================================

      public void set_x(double x) {
         gkCoord.this.x = x;
      }

      //================================================================

      public void set_y(double y) {
         gkCoord.this.y = y;
      }

      //================================================================

      // Set the coordinate from polar components: magnitude and angle.

      public void set_by_polar(double magnitude, double radians) {
         gkCoord.this.x = magnitude * Math.cos(radians);

         gkCoord.this.y = magnitude * Math.sin(radians);
      }

      //================================================================

      public void set_magnitude(double magnitude) {
         // Keeps the current angle. On the zero vector atan2 gives 0, so the result points along
         // +x.
         set_by_polar(magnitude, get_radians());
      }

      //================================================================

      // Make this a unit vector (magnitude = 1).

      public void make_unit() {
         // Normalizes by way of polar form. The zero vector becomes (1,0) rather than NaN.
         set_magnitude(1);
      }

      //================================================================

      // Make this vector a normal vector.

      public void make_normal() {
         // x is saved first because it is overwritten before y is assigned from it.
         double old_x = x;

         x = -y;

         y = old_x;
      }

      //================================================================

      // Set the angle of the coord.

      public void set_radians(double radians) {
         set_by_polar(get_magnitude(), radians);
      }

      //================================================================

      public void set_degrees(double angle_degrees) {
         set_radians(Math.toRadians(angle_degrees));
      }

      //================================================================

      public void negate() {
         x = -x;

         y = -y;
      }

      //================================================================

      public void add(gkCoord other) {
         x = x + other.x;

         y = y + other.y;
      }

      //================================================================

      public void subtract(gkCoord other) {
         x = x - other.x;

         y = y - other.y;
      }

      //================================================================

      public void multiply(gkCoord other) {
         x = x * other.x;

         y = y * other.y;
      }

      //================================================================

      public void multiply(double scalar) {
         x = x * scalar;

         y = y * scalar;
      }

      //================================================================

      public void divide(double scalar) {
         x = x / scalar;

         y = y / scalar;
      }

      //================================================================

      public void divide(gkCoord other) {
         x = x / other.x;

         y = y / other.y;
      }

      //================================================================

      public void mod_eq(gkCoord other) {
         x = gkMath.mod_non_neg(x, other.x);

         y = gkMath.mod_non_neg(y, other.y);
      }

      //================================================================

      public void mod_eq(double other) {
         x = gkMath.mod_non_neg(x, other);

         y = gkMath.mod_non_neg(y, other);
      }

      //================================================================

      public void rotate_radians(double angle_radians) {
         // The magnitude is read before set_by_polar overwrites x and y.
         double r = get_magnitude();

         set_by_polar(r, get_radians() + angle_radians);
      }

      //================================================================

      public void rotate_degrees(double angle_degrees) {
         rotate_radians(Math.toRadians(angle_degrees));
      }

      //================================================================

      public String toString() {
         return gkCoord.this.toString();
      }

      //================================================================
      // Get a reference to the gkCoord that is linked to this Mutator.
      // Changes made through the Mutator are visible through this
      // reference.

      public gkCoord get_accessor() {
         return gkCoord.this;
      }

   } // End of class Mutator.

   //====================================================================

   public Mutator get_mutator() {
      // Each call makes a new Mutator, but all of them edit this same coord.
      return new Mutator();
   }

}
