/*
 * Turns start, control and end points into polynomial curves that can be sampled at a parameter t.
 * Each 1D class converts its points into power-form coefficients once in its constructor, and its
 * evaluate method then computes the polynomial directly. The 2D classes pair one 1D curve for x
 * with one for y, and combine the two results into a gkCoord.
 */
package pwgk.util;

import pwgk.gkCoord;

/** gkSpline - A collection of two dimensional curves. */
public class gkSpline
{
   /** Spline1Ds represent vector splines.  The best way to represent these is
    *  as a_{n-1} t^{n-1} + a_{n-2} t^{n-2} + ... + a_1 t + a_0.
    */
   public static abstract class Spline1D
   {
      /**
       * For both curve kinds here, t = 0 gives the start value and t = 1 gives the end value.
       */
      public abstract double evaluate(double t);
   }

   public static abstract class Spline2D
   {
      /**
       * Both x and y must be set before evaluate is called; each subclass shown sets them in its
       * constructor.
       */
      public Spline1D x;
      public Spline1D y;

      public gkCoord evaluate(double t)
         { return new gkCoord( x.evaluate(t) , y.evaluate(t) ); }
   }
   

   //////////////////////////////////////////////////////////////////
   ////////////////////// Binomial Splines //////////////////////////
   //////////////////////////////////////////////////////////////////
   public static class Binomial1D extends Spline1D
   {
      public double a, b, c;
     
      public Binomial1D(double start, double control, double end)
      {
         // These are the quadratic Bezier weights (1-t)^2, 2t(1-t) and t^2 multiplied out. For
         // example, start 0, control 2, end 0 gives a=-4, b=4, c=0, so t=0.5 yields 1.
         a = end - (2 * control) + start;
         b = (2 * control) - (2 * start);
         c = start;
      }

      public double evaluate(double t)
         { return a*t*t + b*t + c; }
   }

   public static class Binomial2D extends Spline2D
   {
      public Binomial2D(double start_x, double start_y,
                        double ctrl_x, double ctrl_y,
                        double end_x, double end_y)
      {
         x = new Binomial1D(start_x, ctrl_x, end_x);
         y = new Binomial1D(start_y, ctrl_y, end_y);
      }

      public Binomial2D(gkCoord start, gkCoord control, gkCoord end)
      {
         this(start.get_x(), start.get_y(), 
            control.get_x(), control.get_y(), 
            end.get_x(), end.get_y());
      }
   }
   //////////////////////////////////////////////////////////////////
   //////////////////////////////////////////////////////////////////
   
   //////////////////////////////////////////////////////////////////
   ////////////////////// Bezier Curve Splines //////////////////////
   //////////////////////////////////////////////////////////////////
   public static class Cubic1D extends Spline1D
   {
      public double a, b, c, d;
      
      public Cubic1D(double start, double ctrl1, double ctrl2, double end)
      {
         a = end - (3 * ctrl2) + (3 * ctrl1) - start;
         b = (3 * ctrl2) - (6 * ctrl1) + (3 * start);
         c = (3 * ctrl1) - (3 * start);
         d = start;
      }

      public double evaluate(double t)
      { 
         double t_sqr = t*t;
         return a*t_sqr*t + b*t_sqr + c*t + d;
      }
   }

   public static class Cubic2D extends Spline2D
   {
      public Cubic2D(double start_x, double start_y,
                     double ctrl1_x, double ctrl1_y,
                     double ctrl2_x, double ctrl2_y,
                     double end_x, double end_y)
      {
         x = new Cubic1D(start_x, ctrl1_x, ctrl2_x, end_x);
         y = new Cubic1D(start_y, ctrl1_y, ctrl2_y, end_y);
      }

      public Cubic2D(gkCoord start, gkCoord ctrl1, gkCoord ctrl2, gkCoord end)
      {
         this(start.get_x(), start.get_y(), 
            ctrl1.get_x(), ctrl1.get_y(),
            ctrl2.get_x(), ctrl2.get_y(), 
            end.get_x(), end.get_y());
      }
   }
   //////////////////////////////////////////////////////////////////
   //////////////////////////////////////////////////////////////////
}
