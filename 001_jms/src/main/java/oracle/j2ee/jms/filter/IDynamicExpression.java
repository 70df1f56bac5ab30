/*
 * Combines every typed expression interface so one node can serve as an int, long, float, double,
 * string or boolean operand, and accepts a value of each kind.
 */
package oracle.j2ee.jms.filter;

/**
 * This expression determines its type from context
 */
interface IDynamicExpression extends IIntegerExpression, ILongExpression, IFloatExpression, IDoubleExpression, IStringExpression, IBooleanExpression
{

	public int getCurrentType( );


	public void setIntVal( int i );


	public void setLongVal( long l );


	public void setFloatVal( float f );


	public void setDoubleVal( double d );


	public void setStringVal( String s );


	public void setBooleanVal( boolean b );

}
