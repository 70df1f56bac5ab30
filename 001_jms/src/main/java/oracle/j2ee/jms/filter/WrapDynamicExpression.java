/*
 * Lets an ordinary expression stand where a DynamicExpression is expected, printing as the wrapped
 * text inside DYNAMIC(...). eval copies the wrapped expression's current value into this node
 * through the setter for its type code, or marks the node null. depthFirstApply rewrites the
 * wrapped expression before the visitor reaches this node, so later evals read from the rewritten
 * child.
 */
package oracle.j2ee.jms.filter;

import javax.jms.Message;

class WrapDynamicExpression extends DynamicExpression {
	private IExpression nonDynExpr;

	WrapDynamicExpression(IExpression expr) {
		super(" DYNAMIC(" + expr.toString() + ") ");
		this.nonDynExpr = expr;
	}

	public void eval(Message m) throws QueryTypeException {
		// Both flags are reset on every call, so a null or boolean result from an earlier message
		// cannot carry over into this one.
		m_null = false;
		boolean_val = false;
		// The wrapped value is read as it stands and is not recomputed from m here.
		if (this.nonDynExpr.isNull()) {
			m_null = true;
		} else {
			switch (this.nonDynExpr.typeOf()) {
			case FormatField.BooleanType:
				setBooleanVal(((IBooleanExpression) this.nonDynExpr).getBooleanVal());
				break;
			case FormatField.IntegerType:
				setIntVal(((IIntegerExpression) this.nonDynExpr).getIntVal());
				break;
			case FormatField.StringType:
				setStringVal(((IStringExpression) this.nonDynExpr).getStringVal());
				break;
			case FormatField.LongType:
				setLongVal(((ILongExpression) this.nonDynExpr).getLongVal());
				break;
			case FormatField.FloatType:
				setFloatVal(((IFloatExpression) this.nonDynExpr).getFloatVal());
				break;
			case FormatField.DoubleType:
				setDoubleVal(((IDoubleExpression) this.nonDynExpr).getDoubleVal());
				break;
			default:
				// Only the six scalar type codes above can be copied into this node's typed
				// setters.
				throw new QueryTypeException("eval not supported for dynamic types");
			}
		}
	}

	@Override
	public boolean equals(Object op) {
		if (op instanceof WrapDynamicExpression) {
			return this.nonDynExpr.equals(((WrapDynamicExpression) op).nonDynExpr);
		} else {
			return false;
		}
	}

	@Override
	public Object depthFirstApply(Apply app) throws GeneralException {
		// The wrapped expression (children first) is rewritten before this node. Whatever apply
		// returns for it must still be an IExpression, or the cast fails.
		nonDynExpr = (IExpression) nonDynExpr.depthFirstApply(app);
		return app.apply(this);
	}
}
