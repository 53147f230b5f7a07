%dw 1.0
%output application/java
---
{ looked: lookup('times-ten', payload), property: p('greeting'), twice: twice(payload) }
