%dw 1.0
%output application/json
---
{
  greeting: flowVars.greeting,
  item: flowVars.order.item,
  total: lookup('price', flowVars.order),
  shop: p('shop.name'),
  note: payload.note
}
