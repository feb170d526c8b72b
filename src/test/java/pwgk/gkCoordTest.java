/*
 * Checks gkCoord's vector arithmetic, its never-negative mod, the Mutator that edits a coord in
 * place, and that gkSpline curves pass through their end points. The tests share no state: each
 * builds its own coords, and assertCoord compares them.
 */
package pwgk;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import pwgk.util.gkSpline;

class gkCoordTest {
   /**
    * Each axis is compared within 1e-9, so results that come from sin, cos or division still match
    * the exact decimal values.
    */
   static void assertCoord(double x, double y, gkCoord c) {
      assertEquals(x, c.get_x(), 1e-9);
      assertEquals(y, c.get_y(), 1e-9);
   }

   @Test
   void arithmeticAndProducts() {
      gkCoord a = new gkCoord(1, 2), b = new gkCoord(3, 4);
      assertCoord(4, 6, a.plus(b));
      assertCoord(-2, -2, a.minus(b));
      // times works per axis, (1*3, 2*4) = (3, 8), while dot adds those products: 3 + 8 = 11.
      assertCoord(3, 8, a.times(b));
      assertCoord(0.5, 1, a.divided_by(2));
      assertEquals(11, a.dot(b));
      assertEquals(1, new gkCoord(1, 0).cross(new gkCoord(0, 1)));
      // The normal of (3, 4) is (-4, 3), that is (x, y) becomes (-y, x).
      assertCoord(-4, 3, b.get_normal());
      assertEquals(5, b.get_magnitude());
      assertEquals(5, gkCoord.zero.distance_to(b));
      // With a tolerance of 0.1, a 0.05 gap in y still counts as equal; the one-argument equals
      // below does not accept it.
      assertTrue(a.equals(new gkCoord(1, 2.05), 0.1));
      assertFalse(a.equals(new gkCoord(1, 2.05)));
      assertCoord(0, 1, new gkCoord(1, 0).rotated_by_degrees(90));
      // Whole numbers print without a trailing ".0".
      assertEquals("(1,2.5)", new gkCoord(1, 2.5).toString());
   }

   @Test
   void modIsNeverNegative() {
      // The result stays in [0, m): -1 mod 4 gives 3, not the -1 of Java's %, and 9 mod 4 gives 1.
      assertCoord(3, 1, new gkCoord(-1, 9).mod(4));
      // A coord modulus works per axis: -8 mod 5 = 2 and 2.5 mod 2 = 0.5.
      assertCoord(2, 0.5, new gkCoord(-8, 2.5).mod(new gkCoord(5, 2)));
      gkCoord c = new gkCoord(-1, 5);
      c.get_mutator().mod_eq(4);
      assertCoord(3, 1, c);
      c.get_mutator().mod_eq(new gkCoord(2, 3));
      assertCoord(1, 1, c);
   }

   @Test
   void mutatorChangesItsCoord() {
      gkCoord c = new gkCoord(3, 4);
      gkCoord.Mutator m = c.get_mutator();
      // (3, 4) has length 5, so length 10 keeps the direction and gives (6, 8).
      m.set_magnitude(10);
      assertCoord(6, 8, c);
      m.make_unit();
      assertCoord(0.6, 0.8, c);
      m.make_normal();
      assertCoord(-0.8, 0.6, c);
      // negate gives (-0.8, -0.6), adding (1, 1) gives (0.2, 0.4), and doubling gives (0.4, 0.8).
      m.negate();
      m.add(new gkCoord(1, 1));
      m.multiply(2);
      assertCoord(3.6, 0.8, c);
      // The angle is in radians: length 2 at pi is (-2, 0), and turning it 90 degrees gives (0,
      // -2).
      m.set_by_polar(2, Math.PI);
      m.rotate_degrees(90);
      assertCoord(0, -2, c);
      // The mutator's accessor is the same object as c, so every change above is seen through c.
      assertSame(c, m.get_accessor());
      gkCoord zero = new gkCoord();
      // Making the zero vector a unit vector gives (1, 0), not NaN.
      zero.get_mutator().make_unit();
      assertCoord(1, 0, zero);
   }

   @Test
   void splinesPassThroughTheirEnds() {
      // With weights 0.25, 0.5 and 0.25 at t = 0.5: 0.5 * 2 = 1.
      assertEquals(1, new gkSpline.Binomial1D(0, 2, 0).evaluate(0.5), 1e-9);
      // Cubic weights at t = 0.5 are 1/8, 3/8, 3/8 and 1/8: 3/8 + 3/8 = 0.75.
      assertEquals(0.75, new gkSpline.Cubic1D(0, 1, 1, 0).evaluate(0.5), 1e-9);
      gkSpline.Spline2D q = new gkSpline.Binomial2D(new gkCoord(0, 0), new gkCoord(5, 10), new gkCoord(10, 0));
      assertCoord(5, 5, q.evaluate(0.5));
      // The eight numbers are read as x, y pairs (1,2), (3,4), (5,6) and (7,8). At t = 0.5, x = (1
      // + 9 + 15 + 7) / 8 = 4 and y = (2 + 12 + 18 + 8) / 8 = 5.
      gkSpline.Spline2D c = new gkSpline.Cubic2D(1, 2, 3, 4, 5, 6, 7, 8);
      assertCoord(1, 2, c.evaluate(0));
      assertCoord(7, 8, c.evaluate(1));
      assertCoord(4, 5, c.evaluate(0.5));
   }
}
