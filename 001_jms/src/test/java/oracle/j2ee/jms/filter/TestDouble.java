/*
 * Builds test fixtures for double-valued filter expressions. Each static method appends TestHolder
 * entries to a Vector the caller supplies; each entry pairs an expression tree with the value it
 * is expected to yield. getDouble_Double covers constants and additions, and computes their
 * expected results with Java's own double arithmetic. getDouble_Boolean covers six comparison
 * operators over every ordered pair of five operands, with Boolean results written by hand. Both
 * methods only append, so the caller owns the Vector and anything already in it. Both use the same
 * five sample values, and Double.MIN_VALUE among them is the smallest positive double, not the
 * most negative one.
 */
package oracle.j2ee.jms.filter;

import java.util.Vector;

/**
 * Package-private holder with no fields; its fixture builders are static and share no state, so
 * they can be called in any order.
 */
class TestDouble {

  /**
   * Appends 18 entries in source order: five bare constants, then 13 sums. exprV must be non-null,
   * because the first addElement on a null reference throws NullPointerException. The raw Vector
   * accepts the TestHolder objects without any cast.
   */
  static void getDouble_Double(Vector exprV) {
    // values for doubles
    Double  dMax = new Double(Double.MAX_VALUE);
    // Double.MIN_VALUE is about 4.9e-324, the smallest positive subnormal double. It therefore
    // sits between dZero and dPos in value, not below dNeg.
    Double  dMin = new Double(Double.MIN_VALUE);
    // The int literal 0 widens to positive zero, 0.0.
    Double  dZero = new Double(0);
    Double  dPos  = new Double(10);
    Double  dNeg  = new Double(-10);
    // constant filter expressions, each expected to return its value
    DoubleConstant lMax = new DoubleConstant(dMax);
    DoubleConstant lMin = new DoubleConstant(dMin);
    DoubleConstant lZero = new DoubleConstant(dZero);
    DoubleConstant lNeg = new DoubleConstant(dNeg);
    DoubleConstant lPos = new DoubleConstant(dPos);
    // The expected value is the same Double the constant was built from, so these five entries
    // check that a constant returns its value unchanged.
    exprV.addElement(new TestHolder(lMax, dMax));
    exprV.addElement(new TestHolder(lMin, dMin));
    exprV.addElement(new TestHolder(lZero, dZero));
    exprV.addElement(new TestHolder(lNeg, dNeg));
    exprV.addElement(new TestHolder(lPos, dPos));
    // Each expected sum is computed with Java double addition on the same operands, so it is the
    // IEEE 754 round-to-nearest result. Here MIN_VALUE + MIN_VALUE is exactly 2 * MIN_VALUE, which
    // is still subnormal and nonzero.
    exprV.addElement(new TestHolder(new DoubleAdd(lMin,lMin),new Double(dMin.doubleValue() + dMin.doubleValue())));
    // 4.9e-324 + 10.0 rounds back to exactly 10.0, because MIN_VALUE is far below half an ulp of
    // 10. This expected value therefore equals dPos.
    exprV.addElement(new TestHolder(new DoubleAdd(lMin,lPos),new Double(dMin.doubleValue() + dPos.doubleValue())));
    exprV.addElement(new TestHolder(new DoubleAdd(lMin,lZero),new Double(dMin.doubleValue() + dZero.doubleValue())));
    // 0.0 + MAX_VALUE is MAX_VALUE exactly, with no overflow.
    exprV.addElement(new TestHolder(new DoubleAdd(lZero,lMax),new Double(dZero.doubleValue() + dMax.doubleValue())));
    exprV.addElement(new TestHolder(new DoubleAdd(lZero,lMin),new Double(dZero.doubleValue() + dMin.doubleValue())));
    exprV.addElement(new TestHolder(new DoubleAdd(lZero,lZero),new Double(dZero.doubleValue() + dZero.doubleValue())));
    exprV.addElement(new TestHolder(new DoubleAdd(lZero,lPos),new Double(dZero.doubleValue() + dPos.doubleValue())));
    // 0.0 + -10.0 gives -10.0, the only negative expected sum in this list.
    exprV.addElement(new TestHolder(new DoubleAdd(lZero,lNeg),new Double(dZero.doubleValue() + dNeg.doubleValue())));
    // 10 + MAX_VALUE rounds to MAX_VALUE rather than Infinity, since one ulp at MAX_VALUE is
    // 2^971. The expected value equals dMax.
    exprV.addElement(new TestHolder(new DoubleAdd(lPos,lMax),new Double(dPos.doubleValue() + dMax.doubleValue())));
    // This swaps the operand order of the Min-plus-Pos entry above, and the rounded result is the
    // same 10.0.
    exprV.addElement(new TestHolder(new DoubleAdd(lPos, lMin),new Double(dPos.doubleValue() + dMin.doubleValue())));
    exprV.addElement(new TestHolder(new DoubleAdd(lPos,lZero),new Double(dPos.doubleValue() + dZero.doubleValue())));
    exprV.addElement(new TestHolder(new DoubleAdd(lPos,lPos),new Double(dPos.doubleValue() + dPos.doubleValue())));
    // 10.0 + -10.0 gives positive zero under round-to-nearest, the same value as dZero.
    exprV.addElement(new TestHolder(new DoubleAdd(lPos,lNeg),new Double(dPos.doubleValue() +dNeg.doubleValue())));

  }


  /**
   * Appends 150 entries: six operators, each over all 25 ordered pairs of five operands. Within
   * each block the left operand runs Max, Pos, Zero, Neg, Min, and the right operand runs through
   * the same order for each left value. Expected results are Boolean literals, not computed, so
   * they must be rewritten by hand if an operand changes. The ordering they encode is MAX_VALUE >
   * 10 > MIN_VALUE > 0 > -10.
   */
  static void getDouble_Boolean(Vector exprV) {
    // constant filter expressions used as comparison operands
    DoubleConstant lMax = new DoubleConstant(Double.MAX_VALUE);
    // lMin is again the positive MIN_VALUE. In every block it compares greater than lZero and less
    // than lPos.
    DoubleConstant lMin = new DoubleConstant(Double.MIN_VALUE);
    // These constants are built from primitive arguments, unlike the Double objects in
    // getDouble_Double; 0, -10 and 10 are int literals.
    DoubleConstant lZero = new DoubleConstant(0);
    DoubleConstant lNeg = new DoubleConstant(-10);
    DoubleConstant lPos = new DoubleConstant(10);
    //
    // GT
    //
    exprV.addElement(new TestHolder(new DoubleGtExpr(lMax, lMax), new Boolean(false)));
    // Strictly-greater cases: MAX_VALUE > 10 is true. The five entries pairing an operand with
    // itself are false in this block.
    exprV.addElement(new TestHolder(new DoubleGtExpr(lMax, lPos),  new Boolean(true)));
    exprV.addElement(new TestHolder(new DoubleGtExpr(lMax, lZero), new Boolean(true)));
    exprV.addElement(new TestHolder(new DoubleGtExpr(lMax, lNeg), new Boolean(true)));
    exprV.addElement(new TestHolder(new DoubleGtExpr(lMax, lMin), new Boolean(true)));
    exprV.addElement(new TestHolder(new DoubleGtExpr(lPos, lMax), new Boolean(false)));
    exprV.addElement(new TestHolder(new DoubleGtExpr(lPos, lPos), new Boolean(false)));
    exprV.addElement(new TestHolder(new DoubleGtExpr(lPos, lZero), new Boolean(true)));
    exprV.addElement(new TestHolder(new DoubleGtExpr(lPos, lNeg), new Boolean(true)));
    exprV.addElement(new TestHolder(new DoubleGtExpr(lPos, lMin), new Boolean(true)));
    exprV.addElement(new TestHolder(new DoubleGtExpr(lZero, lMax), new Boolean(false)));
    exprV.addElement(new TestHolder(new DoubleGtExpr(lZero, lPos), new Boolean(false)));
    exprV.addElement(new TestHolder(new DoubleGtExpr(lZero, lZero), new Boolean(false)));
    exprV.addElement(new TestHolder(new DoubleGtExpr(lZero, lNeg), new Boolean(true)));
    // 0.0 > 4.9e-324 is false, because MIN_VALUE is positive.
    exprV.addElement(new TestHolder(new DoubleGtExpr(lZero, lMin), new Boolean(false)));
    exprV.addElement(new TestHolder(new DoubleGtExpr(lNeg, lMax), new Boolean(false)));
    exprV.addElement(new TestHolder(new DoubleGtExpr(lNeg, lPos), new Boolean(false)));
    exprV.addElement(new TestHolder(new DoubleGtExpr(lNeg, lZero), new Boolean(false)));
    exprV.addElement(new TestHolder(new DoubleGtExpr(lNeg, lNeg), new Boolean(false)));
    exprV.addElement(new TestHolder(new DoubleGtExpr(lNeg, lMin), new Boolean(false)));
    exprV.addElement(new TestHolder(new DoubleGtExpr(lMin, lMax), new Boolean(false)));
    exprV.addElement(new TestHolder(new DoubleGtExpr(lMin, lPos), new Boolean(false)));
    // MIN_VALUE > 0 is true and MIN_VALUE > -10 is true, yet MIN_VALUE > 10 was false just above.
    exprV.addElement(new TestHolder(new DoubleGtExpr(lMin, lZero), new Boolean(true)));
    exprV.addElement(new TestHolder(new DoubleGtExpr(lMin, lNeg), new Boolean(true)));
    exprV.addElement(new TestHolder(new DoubleGtExpr(lMin, lMin), new Boolean(false)));
    //
    // GTEQ
    //
    exprV.addElement(new TestHolder(new DoubleGtEqExpr(lMax, lMax), new Boolean(true)));
    // This block matches the GT block entry for entry, except that the five self-pairs flip to
    // true.
    exprV.addElement(new TestHolder(new DoubleGtEqExpr(lMax, lPos),  new Boolean(true)));
    exprV.addElement(new TestHolder(new DoubleGtEqExpr(lMax, lZero), new Boolean(true)));
    exprV.addElement(new TestHolder(new DoubleGtEqExpr(lMax, lNeg), new Boolean(true)));
    exprV.addElement(new TestHolder(new DoubleGtEqExpr(lMax, lMin), new Boolean(true)));
    exprV.addElement(new TestHolder(new DoubleGtEqExpr(lPos, lMax), new Boolean(false)));
    exprV.addElement(new TestHolder(new DoubleGtEqExpr(lPos, lPos), new Boolean(true)));
    exprV.addElement(new TestHolder(new DoubleGtEqExpr(lPos, lZero), new Boolean(true)));
    exprV.addElement(new TestHolder(new DoubleGtEqExpr(lPos, lNeg), new Boolean(true)));
    exprV.addElement(new TestHolder(new DoubleGtEqExpr(lPos, lMin), new Boolean(true)));
    exprV.addElement(new TestHolder(new DoubleGtEqExpr(lZero, lMax), new Boolean(false)));
    exprV.addElement(new TestHolder(new DoubleGtEqExpr(lZero, lPos), new Boolean(false)));
    exprV.addElement(new TestHolder(new DoubleGtEqExpr(lZero, lZero), new Boolean(true)));
    exprV.addElement(new TestHolder(new DoubleGtEqExpr(lZero, lNeg), new Boolean(true)));
    // 0.0 >= MIN_VALUE is false, since the two values differ by one subnormal step.
    exprV.addElement(new TestHolder(new DoubleGtEqExpr(lZero, lMin), new Boolean(false)));
    exprV.addElement(new TestHolder(new DoubleGtEqExpr(lNeg, lMax), new Boolean(false)));
    exprV.addElement(new TestHolder(new DoubleGtEqExpr(lNeg, lPos), new Boolean(false)));
    exprV.addElement(new TestHolder(new DoubleGtEqExpr(lNeg, lZero), new Boolean(false)));
    exprV.addElement(new TestHolder(new DoubleGtEqExpr(lNeg, lNeg), new Boolean(true)));
    // -10 >= 4.9e-324 is false; -10 is the least of the five values.
    exprV.addElement(new TestHolder(new DoubleGtEqExpr(lNeg, lMin), new Boolean(false)));
    exprV.addElement(new TestHolder(new DoubleGtEqExpr(lMin, lMax), new Boolean(false)));
    exprV.addElement(new TestHolder(new DoubleGtEqExpr(lMin, lPos), new Boolean(false)));
    exprV.addElement(new TestHolder(new DoubleGtEqExpr(lMin, lZero), new Boolean(true)));
    exprV.addElement(new TestHolder(new DoubleGtEqExpr(lMin, lNeg), new Boolean(true)));
    exprV.addElement(new TestHolder(new DoubleGtEqExpr(lMin, lMin), new Boolean(true)));
    //
    // LT
    //
    exprV.addElement(new TestHolder(new DoubleLtExpr(lMax, lMax), new Boolean(false)));
    // Each LT result equals the GT result with operands swapped. For example, LT(lMax, lPos) is
    // false, just as GT(lPos, lMax) is false. Self-pairs stay false.
    exprV.addElement(new TestHolder(new DoubleLtExpr(lMax, lPos),  new Boolean(false)));
    exprV.addElement(new TestHolder(new DoubleLtExpr(lMax, lZero), new Boolean(false)));
    exprV.addElement(new TestHolder(new DoubleLtExpr(lMax, lNeg), new Boolean(false)));
    exprV.addElement(new TestHolder(new DoubleLtExpr(lMax, lMin), new Boolean(false)));
    exprV.addElement(new TestHolder(new DoubleLtExpr(lPos, lMax), new Boolean(true)));
    exprV.addElement(new TestHolder(new DoubleLtExpr(lPos, lPos), new Boolean(false)));
    exprV.addElement(new TestHolder(new DoubleLtExpr(lPos, lZero), new Boolean(false)));
    exprV.addElement(new TestHolder(new DoubleLtExpr(lPos, lNeg), new Boolean(false)));
    exprV.addElement(new TestHolder(new DoubleLtExpr(lPos, lMin), new Boolean(false)));
    exprV.addElement(new TestHolder(new DoubleLtExpr(lZero, lMax), new Boolean(true)));
    exprV.addElement(new TestHolder(new DoubleLtExpr(lZero, lPos), new Boolean(true)));
    exprV.addElement(new TestHolder(new DoubleLtExpr(lZero, lZero), new Boolean(false)));
    exprV.addElement(new TestHolder(new DoubleLtExpr(lZero, lNeg), new Boolean(false)));
    // 0.0 < MIN_VALUE is true, the mirror of the false 0.0 > MIN_VALUE entry.
    exprV.addElement(new TestHolder(new DoubleLtExpr(lZero, lMin), new Boolean(true)));
    exprV.addElement(new TestHolder(new DoubleLtExpr(lNeg, lMax), new Boolean(true)));
    exprV.addElement(new TestHolder(new DoubleLtExpr(lNeg, lPos), new Boolean(true)));
    exprV.addElement(new TestHolder(new DoubleLtExpr(lNeg, lZero), new Boolean(true)));
    exprV.addElement(new TestHolder(new DoubleLtExpr(lNeg, lNeg), new Boolean(false)));
    // -10 < MIN_VALUE is true, because MIN_VALUE is positive.
    exprV.addElement(new TestHolder(new DoubleLtExpr(lNeg, lMin), new Boolean(true)));
    exprV.addElement(new TestHolder(new DoubleLtExpr(lMin, lMax), new Boolean(true)));
    exprV.addElement(new TestHolder(new DoubleLtExpr(lMin, lPos), new Boolean(true)));
    exprV.addElement(new TestHolder(new DoubleLtExpr(lMin, lZero), new Boolean(false)));
    exprV.addElement(new TestHolder(new DoubleLtExpr(lMin, lNeg), new Boolean(false)));
    exprV.addElement(new TestHolder(new DoubleLtExpr(lMin, lMin), new Boolean(false)));
    //
    // LTEQ
    //
    exprV.addElement(new TestHolder(new DoubleLtEqExpr(lMax, lMax), new Boolean(true)));
    // An entry here is true exactly when the LT entry for the same pair is true or the operands
    // are the same constant.
    exprV.addElement(new TestHolder(new DoubleLtEqExpr(lMax, lPos),  new Boolean(false)));
    exprV.addElement(new TestHolder(new DoubleLtEqExpr(lMax, lZero), new Boolean(false)));
    exprV.addElement(new TestHolder(new DoubleLtEqExpr(lMax, lNeg), new Boolean(false)));
    exprV.addElement(new TestHolder(new DoubleLtEqExpr(lMax, lMin), new Boolean(false)));
    exprV.addElement(new TestHolder(new DoubleLtEqExpr(lPos, lMax), new Boolean(true)));
    exprV.addElement(new TestHolder(new DoubleLtEqExpr(lPos, lPos), new Boolean(true)));
    exprV.addElement(new TestHolder(new DoubleLtEqExpr(lPos, lZero), new Boolean(false)));
    exprV.addElement(new TestHolder(new DoubleLtEqExpr(lPos, lNeg), new Boolean(false)));
    exprV.addElement(new TestHolder(new DoubleLtEqExpr(lPos, lMin), new Boolean(false)));
    exprV.addElement(new TestHolder(new DoubleLtEqExpr(lZero, lMax), new Boolean(true)));
    exprV.addElement(new TestHolder(new DoubleLtEqExpr(lZero, lPos), new Boolean(true)));
    exprV.addElement(new TestHolder(new DoubleLtEqExpr(lZero, lZero), new Boolean(true)));
    exprV.addElement(new TestHolder(new DoubleLtEqExpr(lZero, lNeg), new Boolean(false)));
    // 0.0 <= MIN_VALUE is true.
    exprV.addElement(new TestHolder(new DoubleLtEqExpr(lZero, lMin), new Boolean(true)));
    exprV.addElement(new TestHolder(new DoubleLtEqExpr(lNeg, lMax), new Boolean(true)));
    exprV.addElement(new TestHolder(new DoubleLtEqExpr(lNeg, lPos), new Boolean(true)));
    exprV.addElement(new TestHolder(new DoubleLtEqExpr(lNeg, lZero), new Boolean(true)));
    exprV.addElement(new TestHolder(new DoubleLtEqExpr(lNeg, lNeg), new Boolean(true)));
    // Each LTEQ result equals the GTEQ result with operands swapped. For example, LTEQ(lNeg, lMin)
    // is true while GTEQ(lNeg, lMin) is false.
    exprV.addElement(new TestHolder(new DoubleLtEqExpr(lNeg, lMin), new Boolean(true)));
    exprV.addElement(new TestHolder(new DoubleLtEqExpr(lMin, lMax), new Boolean(true)));
    exprV.addElement(new TestHolder(new DoubleLtEqExpr(lMin, lPos), new Boolean(true)));
    // MIN_VALUE <= 0 is false, even though the gap is only 4.9e-324.
    exprV.addElement(new TestHolder(new DoubleLtEqExpr(lMin, lZero), new Boolean(false)));
    exprV.addElement(new TestHolder(new DoubleLtEqExpr(lMin, lNeg), new Boolean(false)));
    exprV.addElement(new TestHolder(new DoubleLtEqExpr(lMin, lMin), new Boolean(true)));
    //
   // NEQ
   //
   exprV.addElement(new TestHolder(new DoubleNeqExpr(lMax, lMax), new Boolean(false)));
   // NEQ is true for every off-diagonal pair, because the five values are pairwise distinct. The
   // self-pairs are false.
   exprV.addElement(new TestHolder(new DoubleNeqExpr(lMax, lPos),  new Boolean(true)));
   exprV.addElement(new TestHolder(new DoubleNeqExpr(lMax, lZero), new Boolean(true)));
   exprV.addElement(new TestHolder(new DoubleNeqExpr(lMax, lNeg), new Boolean(true)));
   exprV.addElement(new TestHolder(new DoubleNeqExpr(lMax, lMin), new Boolean(true)));
   exprV.addElement(new TestHolder(new DoubleNeqExpr(lPos, lMax), new Boolean(true)));
   exprV.addElement(new TestHolder(new DoubleNeqExpr(lPos, lPos), new Boolean(false)));
   exprV.addElement(new TestHolder(new DoubleNeqExpr(lPos, lZero), new Boolean(true)));
   exprV.addElement(new TestHolder(new DoubleNeqExpr(lPos, lNeg), new Boolean(true)));
   exprV.addElement(new TestHolder(new DoubleNeqExpr(lPos, lMin), new Boolean(true)));
   exprV.addElement(new TestHolder(new DoubleNeqExpr(lZero, lMax), new Boolean(true)));
   exprV.addElement(new TestHolder(new DoubleNeqExpr(lZero, lPos), new Boolean(true)));
   exprV.addElement(new TestHolder(new DoubleNeqExpr(lZero, lZero), new Boolean(false)));
   exprV.addElement(new TestHolder(new DoubleNeqExpr(lZero, lNeg), new Boolean(true)));
   // 0.0 != 4.9e-324 is true; a subnormal value is not treated as zero by double comparison.
   exprV.addElement(new TestHolder(new DoubleNeqExpr(lZero, lMin), new Boolean(true)));
   exprV.addElement(new TestHolder(new DoubleNeqExpr(lNeg, lMax), new Boolean(true)));
   exprV.addElement(new TestHolder(new DoubleNeqExpr(lNeg, lPos), new Boolean(true)));
   exprV.addElement(new TestHolder(new DoubleNeqExpr(lNeg, lZero), new Boolean(true)));
   exprV.addElement(new TestHolder(new DoubleNeqExpr(lNeg, lNeg), new Boolean(false)));
   exprV.addElement(new TestHolder(new DoubleNeqExpr(lNeg, lMin), new Boolean(true)));
   exprV.addElement(new TestHolder(new DoubleNeqExpr(lMin, lMax), new Boolean(true)));
   exprV.addElement(new TestHolder(new DoubleNeqExpr(lMin, lPos), new Boolean(true)));
   // MIN_VALUE != 0 is true, the mirror of the zero-versus-MIN_VALUE entry above.
   exprV.addElement(new TestHolder(new DoubleNeqExpr(lMin, lZero), new Boolean(true)));
   exprV.addElement(new TestHolder(new DoubleNeqExpr(lMin, lNeg), new Boolean(true)));
   exprV.addElement(new TestHolder(new DoubleNeqExpr(lMin, lMin), new Boolean(false)));
    //
    // EQ
    //
    exprV.addElement(new TestHolder(new DoubleEqExpr(lMax, lMax), new Boolean(true)));
    // This block is the complement of NEQ. Only the five self-pairs are true, and in each of them
    // both sides are the same constant object.
    exprV.addElement(new TestHolder(new DoubleEqExpr(lMax, lPos),  new Boolean(false)));
    exprV.addElement(new TestHolder(new DoubleEqExpr(lMax, lZero), new Boolean(false)));
    exprV.addElement(new TestHolder(new DoubleEqExpr(lMax, lNeg), new Boolean(false)));
    exprV.addElement(new TestHolder(new DoubleEqExpr(lMax, lMin), new Boolean(false)));
    exprV.addElement(new TestHolder(new DoubleEqExpr(lPos, lMax), new Boolean(false)));
    exprV.addElement(new TestHolder(new DoubleEqExpr(lPos, lPos), new Boolean(true)));
    exprV.addElement(new TestHolder(new DoubleEqExpr(lPos, lZero), new Boolean(false)));
    exprV.addElement(new TestHolder(new DoubleEqExpr(lPos, lNeg), new Boolean(false)));
    exprV.addElement(new TestHolder(new DoubleEqExpr(lPos, lMin), new Boolean(false)));
    exprV.addElement(new TestHolder(new DoubleEqExpr(lZero, lMax), new Boolean(false)));
    exprV.addElement(new TestHolder(new DoubleEqExpr(lZero, lPos), new Boolean(false)));
    exprV.addElement(new TestHolder(new DoubleEqExpr(lZero, lZero), new Boolean(true)));
    exprV.addElement(new TestHolder(new DoubleEqExpr(lZero, lNeg), new Boolean(false)));
    // 0.0 == MIN_VALUE is false.
    exprV.addElement(new TestHolder(new DoubleEqExpr(lZero, lMin), new Boolean(false)));
    exprV.addElement(new TestHolder(new DoubleEqExpr(lNeg, lMax), new Boolean(false)));
    exprV.addElement(new TestHolder(new DoubleEqExpr(lNeg, lPos), new Boolean(false)));
    exprV.addElement(new TestHolder(new DoubleEqExpr(lNeg, lZero), new Boolean(false)));
    exprV.addElement(new TestHolder(new DoubleEqExpr(lNeg, lNeg), new Boolean(true)));
    exprV.addElement(new TestHolder(new DoubleEqExpr(lNeg, lMin), new Boolean(false)));
    exprV.addElement(new TestHolder(new DoubleEqExpr(lMin, lMax), new Boolean(false)));
    exprV.addElement(new TestHolder(new DoubleEqExpr(lMin, lPos), new Boolean(false)));
    exprV.addElement(new TestHolder(new DoubleEqExpr(lMin, lZero), new Boolean(false)));
    exprV.addElement(new TestHolder(new DoubleEqExpr(lMin, lNeg), new Boolean(false)));
    // Final entry: MIN_VALUE == MIN_VALUE is true. That brings this method to 25 entries for each
    // of the six operators.
    exprV.addElement(new TestHolder(new DoubleEqExpr(lMin, lMin), new Boolean(true)));
  }
}
